package net.mibelix;

import java.io.File;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.WebhookReceiver;

/** Base of the tests: each test gets the stand-in server with the plug-in, in a fresh folder. */
abstract class ServerTest {
    @TempDir
    File folder;
    Harness h;
    int webhookPort;
    private WebhookReceiver webhook;

    @BeforeEach
    void startServer() throws Exception {
        h = new Harness(folder).start();
    }

    @AfterEach
    void stopServer() {
        h.close();
        if (webhook != null) webhook.stop();
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A webhook receiver on this machine, with the plug-in's webhook enabled and pointed at it. */
    WebhookReceiver webhook() throws Exception {
        webhookPort = freePort();
        webhook = WebhookReceiver.start(webhookPort);
        h.config("discord-webhook.enabled", true);
        h.config("discord-webhook.url", "http://127.0.0.1:" + webhookPort + "/api/webhooks/1/x");
        h.run("guard reload");
        return webhook;
    }
}
