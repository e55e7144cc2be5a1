/*
 * Runs the Monitor tab of device details against an in-process Apache SSHD server on the loopback
 * address. setUp starts the server on a free port with password login for admin/secret and a
 * FixedCommand factory, and counts created sessions so tests can check how many logins were tried.
 * SSH settings reach the app either through the settings dialog or by saving devices directly with
 * store(). monitorOutput() then opens the Monitor tab and waits for its text. tearDown stops the
 * server after each test.
 */
package com.tools.netgel.netx;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class DeviceMonitorTest {

    // The only reply a successful session can give. FixedCommand sends it with a trailing newline,
    // so the exact match in the first test means the shown text has that newline removed.
    private static final String UPTIME = "10:00:00 up 3 days,  2 users,  load average: 0.10, 0.20, 0.30";

    private SshServer server;
    // Counts every session the server creates, including ones whose login fails; it is atomic
    // because the listener runs on server threads while the test thread reads it.
    private final AtomicInteger sessions = new AtomicInteger();
    private MainScreenFixture fixture;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        fixture = new MainScreenFixture("Office", "00:11:22:33:44:02");

        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system choose a free port, and server.getPort() reads the chosen port
        // back after start.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "admin".equals(user) && "secret".equals(password));
        // Each exec request gets its own FixedCommand bound to the requested command string.
        server.setCommandFactory((channel, command) -> new FixedCommand(command));
        server.addSessionListener(new SessionListener() {
            @Override
            public void sessionCreated(Session session) {
                sessions.incrementAndGet();
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.stop(true);
    }

    private void store(String mac, String ip, String user, String password, int port) {
        NetworkSettings device = MainScreenFixture.device(fixture.officeId, ip, mac, "host", null, "Realtek", 5, false);
        device.setSshUser(user);
        device.setSshPassword(password);
        device.setFirstAddress("127.0.0.1");
        device.setPort(port);
        fixture.db.saveNetworkDevice(device);
    }

    // Selects tab 3 and polls for up to 20 seconds until the output view holds any text, because
    // the reply arrives after the tap returns.
    private static String monitorOutput(DeviceDetailsFragment details) throws Exception {
        View monitor = MainScreenFixture.tap(details, 3).getView();
        TextView output = (TextView) monitor.findViewById(R.id.textViewOutput);
        assertTrue(TestSupport.waitFor(() -> output.getText().length() > 0, 20000));
        return output.getText().toString();
    }

    @Test
    public void savedSshLoginShowsStatusAndEmptyUserIsRefusedWithoutLogin() throws Exception {
        MainActivity activity = MainScreenFixture.start().get();
        DeviceDetailsFragment details = MainScreenFixture.open(activity, MainScreenFixture.PRESENT_MAC);
        View settings = MainScreenFixture.tap(details, 1).getView();

        settings.findViewById(R.id.linearLayoutSSH).performClick();
        Dialog ssh = ShadowDialog.getLatestDialog();
        ((EditText) ssh.findViewById(R.id.editTextUsernameValueDialog)).setText("admin");
        ((EditText) ssh.findViewById(R.id.editTextPasswordValueDialog)).setText("secret");
        ((EditText) ssh.findViewById(R.id.editTextLocalIPAddressValueDialog)).setText("127.0.0.1");
        ((EditText) ssh.findViewById(R.id.editTextLocalSSHPortValueDialog)).setText(String.valueOf(server.getPort()));
        // Saves admin/secret with the server's port. The Monitor tab must then show exactly UPTIME
        // after a single session.
        ssh.findViewById(R.id.imageViewSave).performClick();

        assertEquals(UPTIME, monitorOutput(details));
        assertEquals(1, sessions.get());

        MainScreenFixture.tap(details, 1);
        // Clears the username and saves again. Monitor must then refuse with the configure_ssh
        // toast and stay on Settings.
        settings.findViewById(R.id.linearLayoutSSH).performClick();
        ssh = ShadowDialog.getLatestDialog();
        ((EditText) ssh.findViewById(R.id.editTextUsernameValueDialog)).setText("");
        ((EditText) ssh.findViewById(R.id.editTextLocalIPAddressValueDialog)).setText("127.0.0.1");
        ssh.findViewById(R.id.imageViewSave).performClick();

        MainScreenFixture.tap(details, 3);
        assertEquals(activity.getString(R.string.configure_ssh), ShadowToast.getTextOfLatestToast());
        assertEquals("Settings", MainScreenFixture.tabs(details).getCurrentTabTag());
        // Gives any late login attempt half a second to raise the count before checking that it is
        // still 1.
        Thread.sleep(500);
        assertEquals(1, sessions.get());
    }

    @Test
    public void refusedLoginOrClosedPortShowsTheError() throws Exception {
        // Binds a loopback socket on a free port and closes it at once, leaving a port number that
        // is unlikely to have a listener.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        // One device reaches the server with a wrong password; the other has the right password
        // but points at the closed port.
        store(MainScreenFixture.ABSENT_MAC, "127.0.0.5", "admin", "wrong", server.getPort());
        store(MainScreenFixture.NAMED_MAC, "127.0.0.9", "admin", "secret", closedPort);
        MainActivity activity = MainScreenFixture.start().get();

        String refused = monitorOutput(MainScreenFixture.open(activity, MainScreenFixture.ABSENT_MAC));
        // A refused login must produce text starting with "Auth fail" and open exactly one
        // session.
        assertTrue(refused, refused.startsWith("Auth fail"));
        assertEquals(1, sessions.get());

        activity.onBackPressed();
        String closed = monitorOutput(MainScreenFixture.open(activity, MainScreenFixture.NAMED_MAC));
        assertTrue(closed, closed.contains("Connection refused"));
    }

    /**
     * Answers "uptime" with a fixed line; any other command fails.
     */
    private static class FixedCommand implements Command {
        private final String command;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback callback;

        FixedCommand(String command) {
            this.command = command;
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            this.callback = callback;
        }

        /**
         * Input is ignored; the command never reads from the client.
         */
        @Override
        public void setInputStream(InputStream in) {
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        /**
         * Writes one line and exits within start. For "uptime", UPTIME goes to stdout with exit
         * code 0; any other command writes "<command>: not found" to stderr with exit code 127.
         * For example, "df" yields "df: not found" on stderr.
         */
        @Override
        public void start(ChannelSession channel, Environment env) throws java.io.IOException {
            boolean known = "uptime".equals(command);
            OutputStream stream = known ? out : err;
            stream.write(((known ? UPTIME : command + ": not found") + "\n").getBytes(StandardCharsets.UTF_8));
            stream.flush();
            callback.onExit(known ? 0 : 127);
        }

        @Override
        public void destroy(ChannelSession channel) {
        }
    }
}
