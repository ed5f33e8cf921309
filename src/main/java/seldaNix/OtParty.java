/*
 * Represents one SM2 party. It holds a key pair plus an Sm2CurveBase built from that pair, and
 * performs the per-index steps of an exchange between a sender and a receiver. encryptItem
 * SM2-encrypts a hex value and masks it with rList[i]. encryptAll then unmasks that same value
 * with every r, decrypts each result into an SM4 key, and encrypts x_i with key i. decryptItem
 * SM4-decrypts one chosen entry with a key given in hex. An instance made from only a public key
 * has no private key.
 */
package seldaNix;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.ArrayList;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

import app.util.ByteUtils;

import cipher.Sm4Cipher;
import sm2.curve.Sm2CurveBase;
import sm2.factory.Sm2Factory;

public class OtParty {
    private Sm2CurveBase sm2Curve;
    private BCECPublicKey publicKey;
    private BCECPrivateKey privateKey;

    public enum Role {
        Sender, // 数据发送方
        Receiver; // 数据接收方

        public static Role[] copyValues() {
            return values().clone();
        }

        /**
         * Names must match exactly, for example "Sender". An unknown name throws
         * IllegalArgumentException.
         */
        public static Role fromName(String role) {
            return valueOf(Role.class, role);
        }
    }

    public OtParty(KeyPair kp) {
        sm2Curve = Sm2Factory.create((BCECPrivateKey) kp.getPrivate(), (BCECPublicKey) kp.getPublic());
        privateKey = (BCECPrivateKey) kp.getPrivate();
        publicKey = (BCECPublicKey) kp.getPublic();
    }

    public OtParty() {
        this(Sm2Factory.generateKeyPair());
    }

    public OtParty(BCECPrivateKey prv, BCECPublicKey pub) {
        sm2Curve = Sm2Factory.create(prv, pub);
        privateKey = prv;
        publicKey = pub;
    }

    public OtParty(String priKeyHex, String pubKeyHex) {
        BigInteger d = new BigInteger(priKeyHex, 16);
        // pubKeyHex is x followed by y, 64 hex digits each (128 in total), with no point prefix.
        BigInteger x = new BigInteger(pubKeyHex.substring(0, 64), 16);
        BigInteger y = new BigInteger(pubKeyHex.substring(64), 16);
        sm2Curve = Sm2Factory.create(OTUtil.getPrivatekeyFromD(d), OTUtil.getPublickeyFromXY(x, y));
        privateKey = OTUtil.getPrivatekeyFromD(d);
        publicKey = OTUtil.getPublickeyFromXY(x, y);
    }

    public OtParty(String pubKeyHex) {
        BigInteger x = new BigInteger(pubKeyHex.substring(0, 64), 16);
        BigInteger y = new BigInteger(pubKeyHex.substring(64), 16);
        sm2Curve = Sm2Factory.create(null, OTUtil.getPublickeyFromXY(x, y));
        privateKey = null;
        publicKey = OTUtil.getPublickeyFromXY(x, y);
    }

    public String encryptItem(ArrayList<BigInteger> rList, int i, String s) {
        // The mask is r's two's-complement bytes, which may include a leading zero byte; unmasking
        // in encryptAll uses the same toByteArray, so the lengths agree.
        byte[] iEncryptItem = MaskUtil.xorMask(sm2Curve.encryptBytes(ByteUtils.fromHex(s)), rList.get(i).toByteArray());
        return ByteUtils.toHex(iEncryptItem, true);
    }


    // 1,去掉掩码后利用私钥对数据进行解密，得到sm4密钥
    // 2,利用sm4对数据进行加密
    public ArrayList<String> encryptAll(String s, ArrayList<BigInteger> rList, ArrayList<String> x_i_List) throws Exception {
        // 对称加密密钥sm4 key
        ArrayList<byte[]> sm4Keys = new ArrayList<>(rList.size());
        // 经sm4加密后的items
        ArrayList<String> sm4Items = new ArrayList<>(rList.size());
        for (int i = 0; i < rList.size(); i++) {
            // Every index unmasks the same s with its own r and decrypts it with this party's key.
            sm4Keys.add(i, sm2Curve.decryptBytes(MaskUtil.xorMask(ByteUtils.fromHex(s), rList.get(i).toByteArray())));
        }
        // sm4Keys has rList.size() entries, so an x_i_List longer than rList makes get(i) throw.
        for (int i = 0; i < x_i_List.size(); i++) {
            // 利用解密得到的密钥通过sm4对数据进行加密
            Sm4Cipher cipher = new Sm4Cipher(sm4Keys.get(i), Sm4Cipher.ECB_PKCS7);
            // getBytes uses the platform default charset, which is the same one new String uses in
            // decryptItem.
            sm4Items.add(i, ByteUtils.toHex(cipher.encrypt(x_i_List.get(i).getBytes()), true));
        }
        return sm4Items;
    }

    public String decryptItem(ArrayList<String> list, int i, String s) throws Exception {
        Sm4Cipher cipher = new Sm4Cipher(ByteUtils.fromHex(s), Sm4Cipher.ECB_PKCS7);
        return new String(cipher.decrypt(ByteUtils.fromHex(list.get(i))));
    }


    public static void main(String[] args) throws Exception {
    }
}
