/*
 * Checks the oblivious transfer in OtParty and OTUtil's random-list length check. The receiver
 * knows only the sender's SM2 public key, as hex x‖y, and asks for row 1 with a secret s. The
 * sender, holding the key pair, encrypts all rows against the receiver's request, and only row 1
 * opens to its original text.
 */
package seldaNix;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.junit.jupiter.api.Test;
import sm2.factory.Sm2Factory;

class OtPartyTest {

    @Test
    void receiverGetsChosenRowOnly() throws Exception {
        KeyPair sender = Sm2Factory.generateKeyPair();
        BCECPublicKey pub = (BCECPublicKey) sender.getPublic();
        // Two 64-digit hex coordinates, 128 characters, the same form the stub publishes as
        // sm2PublicKey.
        String pubHex = String.format("%064x%064x", pub.getQ().getAffineXCoord().toBigInteger(), pub.getQ().getAffineYCoord().toBigInteger());

        ArrayList<BigInteger> rList = OTUtil.genRandomArrayNumber(128, 3);
        // verifyRList returns 0 for the list that genRandomArrayNumber(128, 3) produced.
        assertEquals(0, OTUtil.verifyRList(rList, 128));
        ArrayList<String> rows = new ArrayList<>(Arrays.asList("{\"a\":1}", "{\"b\":\"二\"}", "{\"c\":3}"));
        String s = OTUtil.genS(128);
        assertEquals(32, s.length());

        OtParty receiver = new OtParty(pubHex);
        String a = receiver.encryptItem(rList, 1, s);
        ArrayList<String> encrypted = new OtParty(sender).encryptAll(a, rList, rows);
        assertEquals(3, encrypted.size());
        assertEquals(rows.get(1), receiver.decryptItem(encrypted, 1, s));
        // For an index other than the chosen one, decryption may throw or yield other text. Either
        // way the row was not revealed.
        for (int other : new int[]{0, 2}) {
            String opened;
            try {
                opened = receiver.decryptItem(encrypted, other, s);
            } catch (Exception e) {
                opened = null;
            }
            assertNotEquals(rows.get(other), opened);
        }
    }

    @Test
    void randomListLengthRule() {
        ArrayList<BigInteger> shortOne = new ArrayList<>(Arrays.asList(BigInteger.ONE));
        // A single-element list gets 1 from verifyRList.
        assertEquals(1, OTUtil.verifyRList(shortOne, 128));
    }
}
