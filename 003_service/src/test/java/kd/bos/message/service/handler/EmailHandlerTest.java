/*
 * Checks that EmailHandler.sendEmail delivers mail through the saved "email" message channel. Each
 * sending test binds a throwaway SMTP listener on a free local port and starts serveOneMail on a
 * background thread. It then rewrites the channel row through saveEmailChannel so the row points
 * at that port, and calls sendEmail. The background future returns every protocol line the client
 * sent. The assertions search that text for the envelope recipients, the subject and the body. The
 * last test never opens a listener, because the send is expected to stop before any connection is
 * made.
 */
package kd.bos.message.service.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Sends a mail through the "email" channel, whose server setting points at a mail server on this machine. */
class EmailHandlerTest {

    @Test
    void sendsMailToTheChannelServer() throws Exception {
        // Port 0 lets the operating system pick a free port. Try-with-resources closes the
        // listener even when an assertion fails. Closing it makes a still-waiting accept throw,
        // and serveOneMail turns that into "server failed" text instead of leaving a thread
        // blocked.
        try (ServerSocket server = new ServerSocket(0)) {
            // The socket is already bound and listening here. A connection made before the
            // background accept runs waits in the backlog, so it does not matter which side starts
            // first.
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> serveOneMail(server));
            // The channel is saved only once the real port is known, which is why the listener is
            // created first.
            saveEmailChannel(server.getLocalPort());

            EmailInfo mail = new EmailInfo();
            mail.setTitle("Approval needed");
            mail.setContent("<b>Please approve</b>");
            mail.setReceiver(Collections.singletonList("boss@localhost"));
            Map<String, Object> result = EmailHandler.sendEmail(mail);

            // Passing the whole result map as the failure message shows the handler's description
            // whenever "result" is not TRUE.
            assertEquals(Boolean.TRUE, result.get("result"), String.valueOf(result));
            // The 10-second bound makes a handler that never connects fail the test instead of
            // hanging it. The text holds every line received up to QUIT or disconnect.
            String dialog = received.get(10, TimeUnit.SECONDS);
            // RCPT TO lines are SMTP envelope recipients, so this checks the address actually
            // given to the server and not only a header.
            assertTrue(dialog.contains("RCPT TO:<boss@localhost>"), dialog);
            assertTrue(dialog.contains("Subject: Approval needed"), dialog);
            assertTrue(dialog.contains("<b>Please approve</b>"), dialog);
        }
    }

    /** One mail for each receiver: the copy and blind copy receivers get one of them, not one each. */
    @Test
    void singleMailsToSeveralReceiversCopyTheCcAndBccReceiversOnce() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // The future serves two connections one after the other and joins their dialogs. The
            // test therefore expects each of the two mails on its own SMTP session. A single
            // session would leave the second accept waiting until the 10-second get fails.
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> serveOneMail(server) + serveOneMail(server));
            saveEmailChannel(server.getLocalPort());

            EmailInfo mail = new EmailInfo();
            mail.setTitle("t");
            mail.setContent("c");
            mail.setReceiver(Arrays.asList("wang@localhost", "li@localhost"));
            mail.setCopyReceiver(Collections.singletonList("boss@localhost"));
            mail.setSecretReceiver(Collections.singletonList("audit@localhost"));
            // Setter name as the EmailInfo API spells it.
            mail.setSignleEmail(true);
            assertEquals(Boolean.TRUE, EmailHandler.sendEmail(mail).get("result"));
            String dialog = received.get(10, TimeUnit.SECONDS);
            assertTrue(dialog.contains("RCPT TO:<wang@localhost>") && dialog.contains("RCPT TO:<li@localhost>"), dialog);
            // Split with limit -1 keeps trailing empty strings, so length minus one counts
            // occurrences exactly even when the match ends the text. For example "a X b X" split
            // on "X" gives ["a ", " b ", ""], and 3 - 1 = 2. The count must be 1 across both
            // dialogs.
            assertEquals(1, dialog.split("RCPT TO:<boss@localhost>", -1).length - 1, dialog);
            assertEquals(1, dialog.split("RCPT TO:<audit@localhost>", -1).length - 1, dialog);
        }
    }

    @Test
    void stopsWithoutReceiver() {
        // No listener is opened: the send must be refused on the receiver check before it tries to
        // connect, so the port is never reached.
        saveEmailChannel(1);
        EmailInfo mail = new EmailInfo();
        mail.setTitle("t");
        mail.setContent("c");
        // The only receiver is whitespace, which the handler must treat as no receiver at all.
        mail.setReceiver(Collections.singletonList(" "));
        Map<String, Object> result = EmailHandler.sendEmail(mail);
        assertEquals(Boolean.FALSE, result.get("result"));
        assertTrue(String.valueOf(result.get("description")).contains("receiver is null"));
    }

    /**
     * The row is looked up by number "email", so repeated calls update one row instead of adding
     * duplicates. A new object is created only when no channel exists yet.
     */
    private static void saveEmailChannel(int port) {
        DynamicObject channel = BusinessDataServiceHelper.loadSingle("msg_channel", "id",
                new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", "email")});
        if (channel == null) {
            channel = BusinessDataServiceHelper.newDynamicObject("msg_channel");
        }
        channel.set("number", "email");
        channel.set("enable", Boolean.TRUE);
        channel.set("smtphost", "localhost");
        // The port is stored as text in the channel row.
        channel.set("smtpport", String.valueOf(port));
        channel.set("username", "wf");
        channel.set("password", "secret");
        channel.set("fromaccount", "wf@localhost");
        channel.set("fromusername", new LocaleString("Workflow"));
        // TLS stays off because serveOneMail speaks plain SMTP only and has no STARTTLS support.
        channel.set("tls", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[] {channel});
        // The cache refresh comes after the save, so the cached channel is rebuilt from the row
        // just written with this test's port.
        MsgServiceCache.refreshMsgChannelCacheInfo("email", false);
    }

    /** A minimal mail server: takes one mail and gives back what the client said. */
    private static String serveOneMail(ServerSocket server) {
        StringBuilder dialog = new StringBuilder();
        try (Socket socket = server.accept()) {
            // A 10-second read timeout makes a client that stalls mid-dialog end the loop with an
            // exception. The exception is appended to the text instead of blocking forever.
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            // SMTP opens with the server's 220 greeting; the client sends nothing until it
            // arrives.
            reply(out, "220 localhost");
            // True while reading a DATA body. Body lines are recorded but not answered until the
            // lone "." terminator.
            boolean data = false;
            String line;
            while ((line = in.readLine()) != null) {
                dialog.append(line).append('\n');
                if (data) {
                    if (".".equals(line)) {
                        data = false;
                        reply(out, "250 queued");
                    }
                } else if (line.startsWith("DATA")) {
                    data = true;
                    reply(out, "354 go on");
                } else if (line.startsWith("QUIT")) {
                    reply(out, "221 bye");
                    break;
                } else {
                    // Every other command, such as EHLO, MAIL FROM or RCPT TO, gets a single
                    // generic 250. A one-line EHLO reply advertises no extensions.
                    reply(out, "250 ok");
                }
            }
        } catch (Exception e) {
            // The failure goes into the returned text so that the assertion messages show why the
            // dialog is short.
            dialog.append("server failed: ").append(e);
        }
        return dialog.toString();
    }

    private static void reply(OutputStream out, String line) throws java.io.IOException {
        // SMTP lines end in CRLF. Each reply is flushed at once because the client waits for it
        // before sending its next command.
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
