package cipher;

public class ZeroPadding {

	// Pads with zero bytes up to the next multiple of blocksize.
	public static byte[] zeroPad(byte[] input, int blocksize) {
		// Rounds the length up: 20 bytes with blocksize 16 gives 32, and 32 or 0 stay unchanged.
		byte[] pad = new byte[(input.length + (blocksize - 1)) / blocksize * blocksize];
		System.arraycopy(input, 0, pad, 0, input.length);
		return pad;
	}

	// Removes the trailing zero bytes.
	public static byte[] stripZeroPadding(byte[] pad) {
		// All-zero input yields an empty array.
		int len = 0;
		for (int pos = pad.length - 1; pos >= 0; pos--) {
			if (0 == pad[pos]) {
				len++;
			} else {
				break;
			}
		}
		int n = pad.length - len;
		byte[] output = new byte[n];
		System.arraycopy(pad, 0, output, 0, n);
		return output;
	}

}
