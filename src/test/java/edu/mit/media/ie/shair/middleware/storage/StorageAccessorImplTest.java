/*
 * Tests StorageAccessorImpl against a fresh VirtualStorageDriver in each test method. Tests
 * round-trip a long digit string and a byte array through writeObject and readObject, and check
 * haveObject and deleteObject. The payloads are built once per class.
 */
package edu.mit.media.ie.shair.middleware.storage;

import java.io.Serializable;
import java.util.Arrays;

import org.testng.Assert;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class StorageAccessorImplTest {

    private static final String FILE1 = "file1";
    private static final String FILE2 = "file2";
    private StorageAccessor sa;

    private String dataString1;
    private byte[] dataBytes1;

    @BeforeClass
    public void beforeClass() throws Exception {
        // 1024 * 1024 + 1024 * 384 = 1,441,792 bytes. The byte array has this length and the
        // string one character less.
        final int size = 1024 * 1024 + 1024 * 384;
        final StringBuilder sb1 = new StringBuilder();
        final StringBuilder sb2 = new StringBuilder();
        dataBytes1 = new byte[size];
        // Starting at 1 leaves dataBytes1[0] at zero and gives the string size - 1 digits.
        for (int i = 1; i < size; i++) {
            sb1.append("" + i % 10);
            sb2.append("" + ((i + 1) % 9));
            // i % 128 keeps every value in 0..127, within the positive byte range.
            dataBytes1[i] = (byte) (i % 128);
        }

        dataString1 = sb1.toString();
    }

    @BeforeMethod
    public void beforeMethod() {
        // A new virtual driver per method means each test starts with empty storage.
        sa = new StorageAccessorImpl(new VirtualStorageDriver());
    }

    @Test
    public void writeObject() throws Exception {

        // deleteObject throws when the object is missing, as it is on fresh storage. The exception
        // is ignored, and a throw on FILE1 skips the FILE2 delete.
        try {
            sa.deleteObject(FILE1);
            sa.deleteObject(FILE2);
        } catch (Exception e) {
        }

        Assert.assertFalse(sa.haveObject(FILE1));
        Assert.assertFalse(sa.haveObject(FILE2));

        sa.writeObject(FILE1, dataString1);
        Serializable read;
        read = sa.readObject(FILE1);
        Assert.assertEquals(read, dataString1);
        Assert.assertTrue(sa.haveObject(FILE1));
        Assert.assertFalse(sa.haveObject(FILE2));

        sa.writeObject(FILE2, dataString1);
        read = sa.readObject(FILE2);
        Assert.assertEquals(read, dataString1);

        Assert.assertTrue(sa.haveObject(FILE1));
        Assert.assertTrue(sa.haveObject(FILE2));

        // Overwrites FILE1 with a value of a different type, checking that the old contents are
        // replaced rather than appended.
        sa.writeObject(FILE1, dataBytes1);
        byte[] readBytes = (byte[]) sa.readObject(FILE1);

        Assert.assertTrue(Arrays.equals(readBytes, dataBytes1));

        Assert.assertTrue(sa.haveObject(FILE1));
        Assert.assertTrue(sa.haveObject(FILE2));
    }

    @Test
    public void deleteObject() throws Exception {
        try {
            sa.deleteObject(FILE1);
            sa.deleteObject(FILE2);
        } catch (Exception e) {
        }

        Assert.assertFalse(sa.haveObject(FILE1));
        Assert.assertFalse(sa.haveObject(FILE2));

        sa.writeObject(FILE1, dataString1);

        Assert.assertTrue(sa.haveObject(FILE1));
        // Deleting FILE1 must leave FILE2 absent too, showing the delete touches only the named
        // object.
        sa.deleteObject(FILE1);
        Assert.assertFalse(sa.haveObject(FILE1));
        Assert.assertFalse(sa.haveObject(FILE2));
    }
}
