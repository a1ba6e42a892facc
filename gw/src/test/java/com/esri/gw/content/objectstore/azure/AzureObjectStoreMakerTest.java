/*
 * Runs the Azure object store against a local Azurite blob emulator, started in a temporary folder
 * on a free port. Each test seeds a container with blobs under items/a, a nested items/a/sub, the
 * sibling prefix items/ab, and keep. Deleting folder items/a must remove everything below
 * items/a/, nested blobs included, while leaving items/ab in place. A plain connection string
 * marked as encrypted is refused, and a leased blob that cannot be deleted stays while the others
 * go, with one log record naming it.
 */
package com.esri.gw.content.objectstore.azure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.esri.gw.security.AESCryptographer;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Azure object store made by AzureObjectStoreMaker deletes a folder's blobs, against Azurite (started here
 * from the path in the system property azurite.blob, installed by npm into .ci).
 */
class AzureObjectStoreMakerTest {

	/** Azurite's public development account (see its README). */
	private static final String ACCOUNT = "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;"
			+ "AccountKey=Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==;BlobEndpoint=";

	private static Process azurite;
	private static String blobEndpoint;
	private static File dir;

	@BeforeAll
	static void startAzurite() throws Exception {
		// The emulator's path comes from a system property; without an executable there, the suite
		// fails at once instead of being skipped.
		String bin = System.getProperty("azurite.blob");
		if (bin == null || !new File(bin).canExecute())
			fail("Azurite not found at " + bin + ": run `npm install --prefix .ci --no-save --no-audit --no-fund azurite@3.34.0` in the project folder");
		int port;
		// Gets a free port from the OS, then closes the socket so Azurite can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		dir = Files.createTempDirectory("azurite").toFile();
		azurite = new ProcessBuilder(bin, "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(port), "--skipApiVersionCheck",
				"--silent", "--disableTelemetry", "--location", dir.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "azurite.out")).start();
		blobEndpoint = "http://127.0.0.1:" + port + "/devstoreaccount1";
		// Polls every 200 ms until a TCP connection succeeds. It fails with Azurite's captured
		// output if the process exits or 60 s pass.
		for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				if (!azurite.isAlive() || System.currentTimeMillis() > end)
					fail("Azurite did not start: " + new String(Files.readAllBytes(new File(dir, "azurite.out").toPath())));
			}
		}
	}

	@AfterAll
	static void stopAzurite() throws Exception {
		if (azurite != null) {
			azurite.destroy();
			azurite.waitFor();
			// Reverse order deletes the deepest paths first, so each folder is already empty when
			// it is removed.
			Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	private static CloudBlobContainer container(String name) throws Exception {
		CloudBlobContainer container = CloudStorageAccount.parse(ACCOUNT + blobEndpoint).createCloudBlobClient().getContainerReference(name);
		container.createIfNotExists();
		// items/ab/5 shares the text prefix items/a, showing that deletion stops at the folder
		// separator.
		for (String blob : new String[] { "items/a/1", "items/a/2", "items/a/3", "items/a/sub/4", "items/ab/5", "keep/6" })
			container.getBlockBlobReference(blob).uploadText(blob);
		return container;
	}

	private static List<String> names(CloudBlobContainer container) {
		List<String> names = new ArrayList<String>();
		for (ListBlobItem item : container.listBlobs("", true))
			names.add(((CloudBlockBlob) item).getName());
		return names;
	}

	private static AzureObjectStoreMaker maker(String connectionString, boolean encrypted, String container) {
		AzureObjectStoreMaker maker = new AzureObjectStoreMaker();
		maker.setConnectionString(connectionString);
		maker.setConnectionStringEncrypted(encrypted);
		maker.setBlobStoreEndpoint(blobEndpoint + "/" + container);
		return maker;
	}

	@Test
	void deletesTheBlobsOfAFolder() throws Exception {
		CloudBlobContainer container = container("gw-g5");
		// The connection string is encrypted with AESCryptographer because the encrypted flag is
		// set.
		AzureObjectStoreMaker maker = maker(new AESCryptographer().encrypt(ACCOUNT + blobEndpoint), true, "gw-g5");
		maker.make().deleteFolder("items/a");
		// A folder with no blobs deletes nothing and throws nothing.
		maker.make().deleteFolder("empty");
		assertEquals("[items/ab/5, keep/6]", names(container).toString());
	}

	@Test
	void failuresAreRefusedOrLogged() throws Exception {
		// Plain text with the encrypted flag fails decryption, which AESCryptographer reports as
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> maker(ACCOUNT + blobEndpoint, true, "gw-g5-err").make());

		CloudBlobContainer container = container("gw-g5-err");
		CloudBlockBlob leased = container.getBlockBlobReference("items/a/2");
		// A lease blocks deletion of this one blob, forcing a single failure in the middle of the
		// folder.
		leased.acquireLease(null, null);
		List<String> logged = new ArrayList<String>();
		Logger log = Logger.getLogger("com.esri.gw");
		// The filter records each message with its exception; add returns true, so records still
		// pass.
		log.setFilter(record -> logged.add(record.getMessage() + record.getThrown()));
		try {
			maker(ACCOUNT + blobEndpoint, false, "gw-g5-err").make().deleteFolder("items/a");
		} finally {
			log.setFilter(null);
		}
		// The leased blob remains while its siblings are deleted, so one failure does not stop the
		// rest.
		assertEquals("[items/a/2, items/ab/5, keep/6]", names(container).toString());
		assertEquals(1, logged.size());
		assertTrue(logged.get(0).contains(leased.getUri().toString()), logged.get(0));
	}
}
