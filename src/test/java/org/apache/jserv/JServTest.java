/*
 * Drives JServ end to end: each test starts oprocmgr.ProcessManager in a child JVM on a free port
 * and reads the lines it prints, then starts JServ in another JVM with a temporary properties file
 * and checks which Stop and Kill commands arrive, and when. Requests are raw HTTP/1.0 GETs to the
 * zone root, carrying the JSESSIONID cookie once a test has captured one. Each test is cut off
 * after 20 seconds, and the @After method destroys the processes it started.
 */
package org.apache.jserv;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Runs JServ as its own process, the way the README starts it, against the process manager
 * stand-in, and reads the commands that the stand-in prints.
 */
public class JServTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    @Rule
    public Timeout timeout = Timeout.seconds(20);
    int managerPort, port;
    Process processManager, jserv;
    BufferedReader commands;
    String cookie;

    static Process java(String... args) throws Exception {
        // The child uses the same java binary and class path as the test, so it finds JServ, the
        // test servlet and the process manager; its stderr goes to the test's own.
        String[] command = new String[args.length + 3];
        command[0] = System.getProperty("java.home") + "/bin/java";
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        System.arraycopy(args, 0, command, 3, args.length);
        return new ProcessBuilder(command).redirectError(Redirect.INHERIT).start();
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose a free port; it is released at once so a child process can
        // bind it.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return socket.getLocalPort();
    }

    static void waitForPort(int port) throws Exception {
        // Polls every 50 ms until a connect succeeds; it has no limit of its own and relies on the
        // Timeout rule.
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
        // Blocks until the process manager accepts connections, before any test starts JServ.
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
        // Arguments in JServ's order: configuration file, process manager host and port, group,
        // JServ's port and index 3, which the Kill command repeats.
        jserv = java("org.apache.jserv.JServ", file.getPath(), "localhost", "" + managerPort,
                     "group", "" + port, "3");
    }

    static final String SERVLET = "/root/org.apache.jserv.TestServlet";

    /** Sends GET path to JServ, with the session cookie if there is one. */
    Socket send(String path) throws Exception {
        Socket socket = new Socket("localhost", port);
        // The socket is left open; get reads the response until JServ closes the connection.
        socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n" +
            ((cookie == null) ? "" : "Cookie: " + cookie + "\r\n") + "\r\n").getBytes());
        return (socket);
    }

    /** The whole response to GET path. */
    String get(String path) throws Exception {
        return (new String(send(path).getInputStream().readAllBytes()));
    }

    String read(String name) throws Exception {
        return (Files.readString(new File(dir.getRoot(), name).toPath()));
    }

    void assertCommand(String command) throws Exception {
        String line = commands.readLine();
        // Only the cmd field is checked, as a prefix of the line.
        assertTrue(line, line.startsWith("cmd=" + command + "&"));
    }

    /** No command within three passes, and JServ still runs. */
    void assertRunsOn() throws Exception {
        Thread.sleep(3000);
        // ready false means the process manager printed no further line during those three
        // seconds.
        assertFalse(commands.ready());
        assertTrue(jserv.isAlive());
    }

    @Test
    public void maximumHeapReachedSendsStopThenKill() throws Exception {
        startJServ("monitor.maximumHeap=1\nmonitor.quiescentTimeout=30\n");
        String stop = commands.readLine();
        assertTrue(stop, stop.startsWith("cmd=Stop&modName=JServ&grpName=group&port=" + port + "&time="));
        long time = Long.parseLong(stop.substring(stop.lastIndexOf('=') + 1));
        // Stop's time is expected to be now plus the 30-second quiescent timeout, in seconds,
        // within 2 s.
        assertEquals(System.currentTimeMillis() / 1000 + 30, time, 2);
        assertEquals("cmd=Kill&modName=JServ&grpName=group&port=" + port + "&index=3", commands.readLine());
        assertEquals(0, jserv.waitFor());
    }

    @Test
    public void elapsedTimeReachedShutsDown() throws Exception {
        long start = System.currentTimeMillis();
        startJServ("monitor.elapsedTime=3\n");
        assertCommand("Stop");
        assertTrue(System.currentTimeMillis() - start >= 3000);
    }

    @Test
    public void intervalOfZeroFallsBackToSixtySeconds() throws Exception {
        // With maximumHeap=1 a Stop would come at the first check, so none within three seconds
        // shows the monitor did not take the interval as zero.
        startJServ("monitor.interval=0\nmonitor.maximumHeap=1\n");
        assertRunsOn();
    }

    @Test
    public void zeroNegativeAndMissingThresholdsStayInactive() throws Exception {
        startJServ("monitor.maximumHeap=0\nmonitor.elapsedTime=-1\n");
        assertRunsOn();
    }

    @Test
    public void failedStopExitsAtOnceWithoutKill() throws Exception {
        // The process manager is stopped first so JServ's Stop cannot be delivered; JServ must
        // still exit with 0 and log the failure without trying Kill.
        processManager.destroy();
        processManager.waitFor();
        startJServ("monitor.maximumHeap=1\n");
        assertEquals(0, jserv.waitFor());
        String log = read("jserv.log");
        assertTrue(log, log.contains("Stop exception"));
        assertFalse(log, log.contains("cmd=Kill"));
    }

    @Test
    public void measureOverheadDumpsTheMetricsOnShutdown() throws Exception {
        startJServ("monitor.measureOverhead=true\nmonitor.maximumHeap=1\n");
        assertEquals(0, jserv.waitFor());
        String dump = read("dms");
        assertTrue(dump, dump.contains("/jserv/OPM/Monitor/overhead: count = 1,"));
        assertTrue(dump, dump.contains("/jserv/OPM/Monitor/maximumHeap = 1 "));
    }

    @Test
    public void requestsProcessedReachedShutsDownAndUnknownServletsCountNothing() throws Exception {
        startJServ("monitor.requestsProcessed=2\n");
        waitForPort(port);
        // The 404s for an unknown servlet and an unknown zone do not count, so after one served
        // call no Stop follows; the failing call below is the second counted request.
        assertTrue(get(SERVLET).startsWith("HTTP/1.0 200 OK"));
        assertTrue(get("/root/NoSuchServlet").startsWith("HTTP/1.0 404"));
        assertTrue(get("/nozone/org.apache.jserv.TestServlet").startsWith("HTTP/1.0 404"));
        assertRunsOn();
        // a servlet that throws gets 500, and its call counts too
        assertTrue(get(SERVLET + "?do=fail").startsWith("HTTP/1.0 500"));
        assertCommand("Stop");
        // serve's catch logs the failure on the jservException channel with the request URI.
        assertTrue(read("jserv.log").contains("<jservException> JServ: " + SERVLET + ": "));
    }

    @Test
    public void averageResponseTimeReachedShutsDownAndFastCallsDoNot() throws Exception {
        startJServ("monitor.averageResponseTime=1\n");
        waitForPort(port);
        get(SERVLET);
        get(SERVLET + "?sleep=500");
        // A fast call and a 500 ms call keep the average under the 1 s threshold.
        assertRunsOn();
        get(SERVLET + "?sleep=1100");
        // The 1100 ms call must bring Stop although the average over all three calls would be
        // about 533 ms, so the test expects the average to be taken over the calls since a recent
        // check.
        assertCommand("Stop");
    }

    @Test
    public void maximumResponseTimeReachedShutsDown() throws Exception {
        startJServ("monitor.maximumResponseTime=1\n");
        waitForPort(port);
        get(SERVLET + "?sleep=1100");
        assertCommand("Stop");
    }

    @Test
    public void userEventSetByAServletShutsDown() throws Exception {
        startJServ("");
        waitForPort(port);
        assertTrue(get(SERVLET + "?do=event").startsWith("HTTP/1.0 200 OK"));
        assertCommand("Stop");
    }

    @Test
    public void runningRequestHoldsKillBack() throws Exception {
        startJServ("monitor.maximumHeap=1\n");
        waitForPort(port);
        long sent = System.currentTimeMillis();
        // The servlet sleeps 4 s on this request, and Kill must not arrive before that sleep is
        // over.
        send(SERVLET + "?sleep=4000");
        assertCommand("Stop");
        assertCommand("Kill");
        assertTrue(System.currentTimeMillis() - sent >= 4000);
    }

    /** Makes a session with waitForSessions set and elapsedTime=2; returns when Stop is sent. */
    void startSessionAndShutdown(String conf) throws Exception {
        startJServ("monitor.waitForSessions=true\nmonitor.elapsedTime=2\n" + conf);
        waitForPort(port);
        // The Set-Cookie line comes from getSession, with Path set to the zone's context path
        // /root; the captured cookie is then sent with every later request.
        Matcher m = Pattern.compile("Set-Cookie: (JSESSIONID=\\w+); Path=/root\r\n").matcher(get(SERVLET + "?do=session"));
        assertTrue(m.find());
        cookie = m.group(1);
        assertCommand("Stop");
    }

    @Test
    public void liveSessionHoldsKillBackUntilInvalidated() throws Exception {
        startSessionAndShutdown("");
        // While the session lives no Kill comes, even two seconds after Stop.
        Thread.sleep(2000);
        assertFalse(commands.ready());
        get(SERVLET + "?do=invalidate");
        assertCommand("Kill");
    }

    @Test
    public void liveSessionHoldsKillBackUntilItTimesOut() throws Exception {
        long made = System.currentTimeMillis();
        startSessionAndShutdown("session.timeout=5\n");
        assertCommand("Kill");
        // With session.timeout=5 the manager's sweep removes the idle session about 5 s after it
        // was made, and only then does Kill arrive.
        assertTrue(System.currentTimeMillis() - made >= 5000);
    }
}
