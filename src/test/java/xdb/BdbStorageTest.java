/*
 * Runs the shared storage tests of StorageTestBase on the storage description TestXdb.bdb builds
 * in a JUnit temporary directory.
 */
package xdb;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.junit.jupiter.api.io.TempDir;

class BdbStorageTest extends StorageTestBase {
    @TempDir
    Path dbHome;

    @Override
    JsonObject storage() {
        return TestXdb.bdb(dbHome);
    }
}
