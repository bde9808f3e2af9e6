package net.mibelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.WebhookReceiver;

class DiscordWebhookTest extends ServerTest {
    WebhookReceiver receiver, other;
    int otherPort;

    @BeforeEach
    void setUp() throws Exception {
        receiver = webhook();
        otherPort = freePort();
        other = WebhookReceiver.start(otherPort);
    }

    @AfterEach
    void stopOther() {
        other.stop();
    }

    private static void awaitBodies(List<String> bodies, int count) throws InterruptedException {
        for (int i = 0; i < 250 && bodies.size() < count; i++) Thread.sleep(20);
        assertEquals(count, bodies.size());
    }

    @Test
    void aDetectionAlertReachesTheWebhookOnlyWhileEnabled() throws Exception {
        h.run("op Bob");
        h.await("Unexpected OP modification detected! Player: Bob", 6000);
        awaitBodies(receiver.bodies(), 1);
        String body = receiver.bodies().get(0);
        assertTrue(body.startsWith("{\"embeds\":[{\"title\":\"CRITICAL: FORCE-OP DETECTED\",\"color\":16711680,"), body);
        assertTrue(body.contains("{\"name\":\"Player\",\"value\":\"Bob\"}"));
        assertTrue(body.contains("{\"name\":\"Threat Type\",\"value\":\"Unauthorized OP Promotion\"}"));
        assertTrue(body.contains("{\"name\":\"Details\",\"value\":\"Player: Bob (")
                && body.contains(")\\nAction: OP revoked automatically!\"}"));
        assertTrue(body.matches(".*\"timestamp\":\"\\d{4}-\\d\\d-\\d\\dT[^\"]+Z\"}]}"), body);

        h.config("discord-webhook.enabled", false);
        h.run("guard reload");
        MibeLix.getInstance().getDiscordWebhook().sendAlert("Off", "Bob", "T", "D", 1);
        Thread.sleep(500);
        assertEquals(1, receiver.bodies().size());
    }

    @Test
    void customUrlWinsAndTheProxyCarriesTheAlert() throws Exception {
        h.config("discord-webhook.custom-url", " http://127.0.0.1:" + otherPort + "/custom ");
        h.run("guard reload");
        MibeLix.getInstance().getDiscordWebhook().sendAlert("§cSaid \"hi\"", "§eBob", "Type", "a\\b", 0x00FF00);
        awaitBodies(other.bodies(), 1);
        assertTrue(other.bodies().get(0).contains("\"title\":\"Said \\\"hi\\\"\",\"color\":65280"));
        assertTrue(other.bodies().get(0).contains("{\"name\":\"Details\",\"value\":\"a\\\\b\"}"));
        assertTrue(receiver.bodies().isEmpty());

        h.config("discord-webhook.proxy.enabled", true);
        h.config("discord-webhook.proxy.type", "http");
        h.config("discord-webhook.proxy.port", webhookPort);
        h.run("guard reload");
        MibeLix.getInstance().getDiscordWebhook().sendAlert("Proxied", "Bob", "Type", "D", 1);
        awaitBodies(receiver.proxiedBodies(), 1);
        assertTrue(receiver.proxiedBodies().get(0).contains("\"title\":\"Proxied\""));
        assertEquals(1, other.bodies().size());
    }

    @Test
    void aFailedPostIsOnlyLogged() throws Exception {
        h.config("discord-webhook.url", "http://127.0.0.1:" + freePort() + "/gone");
        h.run("guard reload");
        MibeLix.getInstance().getDiscordWebhook().sendAlert("Lost", "Bob", "Type", "D", 1);
        h.await("[MibeLix] [DiscordWebhook] Alert could not be sent", 5000);
    }
}
