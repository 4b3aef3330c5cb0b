package org.apache.jserv;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs JServ as its own process, the way the README starts it, against the process manager
 * stand-in, and reads the commands that the stand-in prints.
 */
public class JServTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    int managerPort, port;
    Process processManager, jserv;
    BufferedReader commands;

    static Process java(String... args) throws Exception {
        String[] command = new String[args.length + 3];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, command, 3, args.length);
        return new ProcessBuilder(command).redirectError(Redirect.INHERIT).start();
    }

    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    static void waitForPort(int port) throws Exception {
        while (true) {
            try {
                new Socket("localhost", port).close();
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
    }

    @Before
    public void startProcessManager() throws Exception {
        managerPort = freePort();
        port = freePort();
        processManager = java("oprocmgr.ProcessManager", "" + managerPort);
        commands = new BufferedReader(new InputStreamReader(processManager.getInputStream()));
        waitForPort(managerPort);
    }

    @After
    public void stop() {
        processManager.destroy();
        if (jserv != null) {
            jserv.destroy();
        }
    }

    /** Starts JServ with a configuration of the zone root, a log, monitor.interval=1 and conf. */
    void startJServ(String conf) throws Exception {
        File file = dir.newFile("jserv.properties");
        Files.writeString(file.toPath(), "zones=root\nmonitor.interval=1\n" +
                          "log.file=" + dir.getRoot() + "/jserv.log\n" +
                          "monitor.logFile=" + dir.getRoot() + "/dms\n" + conf);
        jserv = java("org.apache.jserv.JServ", file.getPath(), "localhost", "" + managerPort,
                     "group", "" + port, "3");
    }

    String read(String name) throws Exception {
        return (Files.readString(new File(dir.getRoot(), name).toPath()));
    }

    /** No command within three passes, and JServ still runs. */
    void assertRunsOn() throws Exception {
        Thread.sleep(3000);
        assertFalse(commands.ready());
        assertTrue(jserv.isAlive());
    }

    @Test(timeout = 20000)
    public void maximumHeapReachedSendsStopThenKill() throws Exception {
        startJServ("monitor.maximumHeap=1\nmonitor.quiescentTimeout=30\n");
        String stop = commands.readLine();
        assertTrue(stop, stop.startsWith("cmd=Stop&modName=JServ&grpName=group&port=" + port + "&time="));
        long time = Long.parseLong(stop.substring(stop.lastIndexOf('=') + 1));
        assertEquals(System.currentTimeMillis() / 1000 + 30, time, 2);
        assertEquals("cmd=Kill&modName=JServ&grpName=group&port=" + port + "&index=3", commands.readLine());
        assertEquals(0, jserv.waitFor());
    }

    @Test(timeout = 20000)
    public void elapsedTimeReachedShutsDown() throws Exception {
        long start = System.currentTimeMillis();
        startJServ("monitor.elapsedTime=3\n");
        assertTrue(commands.readLine().startsWith("cmd=Stop"));
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }

    @Test(timeout = 20000)
    public void intervalOfZeroFallsBackToSixtySeconds() throws Exception {
        startJServ("monitor.interval=0\nmonitor.maximumHeap=1\n");
        assertRunsOn();
    }

    @Test(timeout = 20000)
    public void zeroNegativeAndMissingThresholdsStayInactive() throws Exception {
        startJServ("monitor.maximumHeap=0\nmonitor.elapsedTime=-1\n");
        assertRunsOn();
    }

    @Test(timeout = 20000)
    public void failedStopExitsAtOnceWithoutKill() throws Exception {
        processManager.destroy();
        processManager.waitFor();
        startJServ("monitor.maximumHeap=1\n");
        assertEquals(0, jserv.waitFor());
        String log = read("jserv.log");
        assertTrue(log, log.contains("Stop exception"));
        assertFalse(log, log.contains("cmd=Kill"));
    }

    @Test(timeout = 20000)
    public void measureOverheadDumpsTheMetricsOnShutdown() throws Exception {
        startJServ("monitor.measureOverhead=true\nmonitor.maximumHeap=1\n");
        assertEquals(0, jserv.waitFor());
        String dump = read("dms");
        assertTrue(dump, dump.contains("/jserv/OPM/Monitor/overhead: count = 1,"));
        assertTrue(dump, dump.contains("/jserv/OPM/Monitor/maximumHeap = 1 "));
    }
}
