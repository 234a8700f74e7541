/*
 * Starts an Apache FtpServer on a free loopback port before each test, with one user whose home is
 * a temp folder, and stops it afterwards. Test files of seeded random bytes go under that home's
 * files folder and are downloaded into a second temp folder, either through the shared
 * DownloadPool or through a lone AsyncFTPFileDownloader. Every downloader gets its own logged-in
 * FTPClient, built lazily by the factory from download, and each result is compared byte for byte
 * with what was written. DownloadPool.getInstance is shared across tests, so tests wait for its
 * batch to finish.
 */
package com.s4d.utils.files;

import static org.junit.Assert.*;

import com.s4d.utils.files.ftp.AsyncFTPFileDownloader;
import com.valrilor.android.support.AppRobot;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** DownloadPool running FTP downloads against an FTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class DownloadPoolTest {

    private FtpServer server;
    private int port;
    private File remoteDir;
    private File localDir;

    @Before
    public void startServer() throws Exception {
        // Remote is the FTP user's home; local receives downloads and also holds the user
        // properties file.
        remoteDir = Files.createTempDirectory("ftp-remote").toFile();
        localDir = Files.createTempDirectory("ftp-local").toFile();
        new File(remoteDir, "files").mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system choose a free port; the real one is read back after start.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("valrilor");
        user.setPassword("valrilor");
        user.setHomeDirectory(remoteDir.getAbsolutePath());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // The user manager keeps users in a properties file, created empty here before use.
        File usersFile = new File(localDir, "users.properties");
        usersFile.createNewFile();
        users.setFile(usersFile);
        factory.setUserManager(users.createUserManager());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        // Read only after start, because the port is assigned when the listener binds.
        port = factory.getListener("default").getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private byte[] remoteFile(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeded with the size, so content repeats for a given size but differs between files of
        // different sizes.
        new Random(size).nextBytes(data);
        Files.write(new File(remoteDir, "files/" + name).toPath(), data);
        return data;
    }

    private FTPClient connect() throws Exception {
        FTPClient client = new FTPClient();
        client.connect("127.0.0.1", port);
        // A 2-second socket timeout makes a stalled reply fail instead of hanging the test.
        client.setSoTimeout(2000);
        client.login("valrilor", "valrilor");
        // Passive mode so the client opens the data connections, and binary type so bytes arrive
        // unchanged.
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
        return client;
    }

    private AsyncFTPFileDownloader downloader(FTPClient client, String name) throws Exception {
        FTPFile remote = null;
        // Keeps the last listed entry with the given name; remote stays null if none matches.
        for (FTPFile file : client.listFiles("/files")) {
            remote = file.getName().equals(name) ? file : remote;
        }
        return new AsyncFTPFileDownloader(client, "/files", remote, new File(localDir, name));
    }

    /** What a caller hands the pool: a factory making one connected downloader per file. */
    private FileTransferFactory download(final String name) {
        // Runs only when the pool asks for a transfer; any connect or listing failure becomes an
        // AssertionError that fails the test.
        return () -> {
            try {
                return downloader(connect(), name);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
    }

    @Test
    public void poolDownloadsEveryFileThenCleansUp() throws Exception {
        // Sizes of different shapes, one with a 5-byte tail, so a copy that drops or pads the last
        // bytes shows up.
        byte[] first = remoteFile("first.bin", 300 * 1024 + 5);
        byte[] second = remoteFile("second.bin", 70 * 1024);
        final DownloadPool pool = DownloadPool.getInstance();
        FileTransfer one = pool.createFileTransfer(download("first.bin"));
        FileTransfer two = pool.createFileTransfer(download("second.bin"));
        // Creating a transfer only registers it with the pool; it stays READY until
        // startPendingTransfers.
        assertEquals(2, pool.getTransfers().size());
        assertEquals(TransferStatus.READY, one.getStatus());

        pool.startPendingTransfers();
        assertEquals(DownloadPool.DownloadStatus.DOWNLOADING, pool.getStatus());
        // The pool drops finished transfers, so an empty list means both are done, and it then
        // reports IDLE.
        AppRobot.waitFor(() -> pool.getTransfers().isEmpty());
        assertEquals(DownloadPool.DownloadStatus.IDLE, pool.getStatus());
        assertEquals(TransferStatus.COMPLETE, one.getStatus());
        assertEquals(TransferStatus.COMPLETE, two.getStatus());
        assertEquals(1f, two.getProgress(), 0f);
        assertArrayEquals(first, Files.readAllBytes(new File(localDir, "first.bin").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(localDir, "second.bin").toPath()));
    }

    @Test
    public void transferAddedDuringABatchWaitsForTheNextStart() throws Exception {
        // 16 MiB keeps the first download busy long enough for the second transfer to be added
        // mid-batch.
        remoteFile("long.bin", 16 * 1024 * 1024);
        byte[] late = remoteFile("late.bin", 10 * 1024);
        final DownloadPool pool = DownloadPool.getInstance();
        final FileTransfer first = pool.createFileTransfer(download("long.bin"));
        pool.startPendingTransfers();
        AppRobot.waitFor(() -> first.getProgress() > 0);
        final FileTransfer second = pool.createFileTransfer(download("late.bin"));
        // The late transfer must stay READY while the batch runs and after it ends, until the next
        // start.
        assertEquals(TransferStatus.WRITING, first.getStatus());

        AppRobot.waitFor(() -> pool.getStatus() == DownloadPool.DownloadStatus.IDLE);
        assertEquals(TransferStatus.COMPLETE, first.getStatus());
        assertEquals(TransferStatus.READY, second.getStatus());
        pool.startPendingTransfers();
        AppRobot.waitFor(() -> pool.getTransfers().isEmpty());
        assertArrayEquals(late, Files.readAllBytes(new File(localDir, "late.bin").toPath()));
    }

    @Test
    public void downloaderOfAMissingFileFailsAndAnUnstartedOneHandsBackAUsableClient() throws Exception {
        FTPClient client = connect();
        // A hand-made entry for a name not on the server: the downloader reports FAILED at
        // construction, and start and stop leave progress at 0.
        FTPFile missing = new FTPFile();
        missing.setName("missing.bin");
        AsyncFTPFileDownloader failed = new AsyncFTPFileDownloader(client, "/files", missing, new File(localDir, "missing.bin"));
        assertEquals(TransferStatus.FAILED, failed.getStatus());
        failed.start();
        failed.stop();
        assertEquals(0f, failed.getProgress(), 0f);

        byte[] data = remoteFile("again.bin", 64 * 1024);
        // destroy on a never-started downloader returns the same client, still usable for a full
        // download.
        FTPClient returned = downloader(client, "again.bin").destroy();
        assertSame(client, returned);
        final AsyncFTPFileDownloader again = downloader(returned, "again.bin");
        again.start();
        AppRobot.waitFor(() -> again.getStatus() == TransferStatus.COMPLETE);
        assertArrayEquals(data, Files.readAllBytes(new File(localDir, "again.bin").toPath()));
    }

    @Test
    public void cancelledDownloadEndsCancelledAndLeavesThePool() throws Exception {
        // 32 MiB so the cancel lands while data is still flowing; the local file ends shorter than
        // the source.
        byte[] big = remoteFile("big.bin", 32 * 1024 * 1024);
        final DownloadPool pool = DownloadPool.getInstance();
        final FileTransfer transfer = pool.createFileTransfer(download("big.bin"));
        pool.startPendingTransfers();
        AppRobot.waitFor(() -> transfer.getProgress() > 0);
        pool.cancelTransfers();
        AppRobot.waitFor(() -> pool.getTransfers().isEmpty());
        assertEquals(TransferStatus.CANCELLED, transfer.getStatus());
        assertTrue(new File(localDir, "big.bin").length() < big.length);
    }

    @Test
    public void callersOwnObserverHearsEachDownloadComplete() throws Exception {
        final DownloadPool pool = DownloadPool.getInstance();
        // Which observer a transfer tells first varies, so a few rounds meet both orders.
        for (int round = 0; round < 4; round++) {
            final TransferStatus[] heard = new TransferStatus[2];
            for (int i = 0; i < 2; i++) {
                final int index = i;
                // Names carry round and index, so no file is reused across rounds.
                remoteFile(round + "_" + i + ".bin", 20 * 1024);
                final FileTransfer transfer = pool.createFileTransfer(download(round + "_" + i + ".bin"));
                // Records the status at each notification; a round ends only once both observers
                // have heard COMPLETE.
                transfer.addObserver(() -> heard[index] = transfer.getStatus());
            }
            pool.startPendingTransfers();
            AppRobot.waitFor(() -> heard[0] == TransferStatus.COMPLETE && heard[1] == TransferStatus.COMPLETE);
        }
    }
}
