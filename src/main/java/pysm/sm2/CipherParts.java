/*
 * Holds four byte arrays; each setter stores the caller's array reference and each getter returns
 * that same array without copying, so later changes to it are shared.
 */
package pysm.sm2;

public class CipherParts {
	private byte[] part1;
	private byte[] part2;
	private byte[] part3;
	private byte[] part4;

	public byte[] getPart1(){
		return this.part1;
	}
	public void setPart1(byte[] part1){
		this.part1=part1;
	}
	public byte[] getPart2(){
		return this.part2;
	}
	public void setPart2(byte[] part2){
		this.part2=part2;
	}
	public byte[] getPart3(){
		return this.part3;
	}
	public void setPart3(byte[] part3){
		this.part3=part3;
	}
	public byte[] getPart4(){
		return this.part4;
	}
	public void setPart4(byte[] part4){
		this.part4=part4;
	}
}
