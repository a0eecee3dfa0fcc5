/*
 * Round-trips GarveRiaCommand through build and parser, and feeds TLV.parser and isTlvFormat both
 * well-formed and broken records. It also checks Util's big-endian int conversion and hex digests
 * against fixed values. join places two byte arrays back to back, so the parsers see several
 * records in one array.
 */
package com.garveRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvetro.utility.TLV;
import com.melvetro.utility.Util;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 24: GarveRiaCommand and TLV on the wire, and Util's byte and digest helpers. */
@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {

    private static byte[] join(byte[] first, byte[] second) {
        // The buffer is sized to both lengths exactly, so array() returns just the two arrays
        // joined.
        return ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
    }

    @Test
    public void commandBuiltWithSeveralFieldsParsesBackToTheSameFields() {
        // Every field is set through the constructor, so each getter below must give back exactly
        // what was built.
        GarveRiaCommand sent = new GarveRiaCommand(1, 3, "pair_start", "{\"id\":\"u\"}", "p7",
                "1700000000000", "uid-1", "n0nce", "1700000000000-0001", 200);

        List<GarveRiaCommand> parsed = GarveRiaCommand.parser(sent.build());

        assertEquals(1, parsed.size());
        GarveRiaCommand got = parsed.get(0);
        assertEquals(1, got.getCmdType());
        assertEquals(3, got.getClasses());
        assertEquals("pair_start", got.getCmd());
        assertEquals("{\"id\":\"u\"}", got.getVal());
        assertEquals("p7", got.getPid());
        assertEquals("1700000000000", got.getTime());
        assertEquals("uid-1", got.getUser());
        assertEquals("n0nce", got.getNonce());
        assertEquals("1700000000000-0001", got.getSerial());
        assertEquals(200, got.getCode());
    }

    @Test
    public void severalCommandsInOneArrayComeBackInOrder() {
        byte[] first = new GarveRiaCommand().setCmd("first").setSerial("s1").build();
        byte[] second = new GarveRiaCommand().setCmd("second").setCode(7).build();

        List<GarveRiaCommand> parsed = GarveRiaCommand.parser(join(first, second));

        assertEquals(2, parsed.size());
        assertEquals("first", parsed.get(0).getCmd());
        assertEquals("s1", parsed.get(0).getSerial());
        // The first command never had its code set, so the code reads back as -1.
        assertEquals(-1, parsed.get(0).getCode());
        assertEquals("second", parsed.get(1).getCmd());
        assertEquals(7, parsed.get(1).getCode());
    }

    @Test
    public void truncatedOrNegativeLengthTlvThrows() {
        // A record is a two-byte type, then a length, then the value.
        byte[] record = TLV.builder(new byte[] {0, 2}, "abc".getBytes());
        byte[] truncatedValue = new byte[record.length - 1];
        System.arraycopy(record, 0, truncatedValue, 0, truncatedValue.length);
        byte[] truncatedHeader = {0, 2, 0, 0};
        // The length bytes FF FF FF FE read big-endian as the int -2. truncatedValue drops the
        // last byte of "abc", and truncatedHeader ends inside the length.
        byte[] negativeLength = {0, 2, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, 1, 2};

        for (byte[] bad : new byte[][] {truncatedValue, truncatedHeader, negativeLength}) {
            try {
                TLV.parser(bad);
                fail("no TlvException for " + bad.length + " bytes");
            } catch (TLV.TlvException expected) {
            }
        }
    }

    @Test
    public void zeroLengthRecordIsSkipped() {
        byte[] empty = TLV.builder(new byte[] {0, 1}, new byte[0]);
        byte[] value = TLV.builder(new byte[] {0, 2}, new byte[] {9});

        // The zero-length record yields no entry, so only the second comes back, as an array of
        // type then value.
        List<byte[][]> parsed = TLV.parser(join(empty, value));

        assertEquals(1, parsed.size());
        assertArrayEquals(new byte[] {0, 2}, parsed.get(0)[0]);
        assertArrayEquals(new byte[] {9}, parsed.get(0)[1]);
    }

    @Test
    public void isTlvFormatTakesExactlyOneRecord() {
        byte[] record = TLV.builder(new byte[] {0, 2}, "abc".getBytes());

        assertTrue(TLV.isTlvFormat(record));
        // The bytes must form exactly one record: two joined records fail, and so does a five-byte
        // header.
        assertFalse("two records joined", TLV.isTlvFormat(join(record, record)));
        assertFalse("short header", TLV.isTlvFormat(new byte[] {0, 2, 0, 0, 0}));
    }

    @Test
    public void bytesAndIntsConvertBigEndian() {
        // With width 2, intToByte keeps the low bytes, so 0x12345678 gives 0x56, 0x78; a width of
        // 5 gives an empty array.
        assertArrayEquals(new byte[] {0x56, 0x78}, Util.intToByte(0x12345678, 2));
        assertEquals(0, Util.intToByte(1, 5).length);
        // Two bytes FF FF read as 65535, not -1, while the four bytes of -2 convert back to -2.
        assertEquals(0xFFFF, Util.byteToInt(new byte[] {(byte) 0xFF, (byte) 0xFF}));
        assertEquals(-2, Util.byteToInt(Util.intToByte(-2)));
    }

    @Test
    public void digestsAreHexOfTheirFullWidth() {
        // Each digest must be lowercase hex at full width: 32 characters for MD5 and 40 for SHA-1.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Util.getMD5("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Util.getSHA1("abc"));
        assertEquals("04fcf05487a3b49ba5fefefb76e679b16d130441", Util.getSHA1("x28"));
    }
}
