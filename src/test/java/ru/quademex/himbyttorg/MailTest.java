/*
 * Tests the e-mail confirmation flow against a GreenMail SMTP server on loopback with
 * authentication off. The mail.smtp.* system properties override the host, port and STARTTLS
 * settings that Mail would otherwise use, and shop.url is set to a loopback address. The test
 * reads the mailed four-digit code and types it back. It checks that a wrong code changes nothing,
 * and that the right one saves the preferences and starts LoadTask.
 */
package ru.quademex.himbyttorg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MailTest {
    private GreenMail smtp;
    private MainActivity a;

    @Before
    public void setUp() {
        // Port 0 requests any free port; the bound port is read back for mail.smtp.port.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        smtp.start();
        System.setProperty("mail.smtp.host", "127.0.0.1");
        System.setProperty("mail.smtp.port", Integer.toString(smtp.getSmtp().getPort()));
        // STARTTLS is switched off for this server.
        System.setProperty("mail.smtp.starttls.enable", "false");
        System.setProperty("shop.url", "http://127.0.0.1:9/android21/");
        // No e-mail is saved yet, so the activity opens with the registration form that the fields
        // below fill in.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TextView) a.findViewById(R.id.orgName)).setText("ООО Ромашка");
        ((TextView) a.findViewById(R.id.email)).setText("rep@client.example");
    }

    @After
    public void tearDown() {
        smtp.stop();
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
        System.clearProperty("mail.smtp.starttls.enable");
        System.clearProperty("shop.url");
    }

    /**
     * Types a code into the confirmation field and presses OK, which runs synchronously on the UI
     * thread.
     */
    private void clickOk(String code) {
        ((TextView) a.findViewById(R.id.confirmCode)).setText(code);
        a.findViewById(R.id.okButton).performClick();
    }

    @Test
    public void mailedCodeConfirmsTheEmail() throws Exception {
        a.findViewById(R.id.sendConfirmCode).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.confirmLayOut).getVisibility());
        // MailTask sends on a background thread. The toast only appears after Tasks.await has
        // drained the main looper.
        Tasks.await(a.MailTask);
        assertEquals("Код подтверждения отправлен.", ShadowToast.getTextOfLatestToast());
        // GreenMail is given the whole address here, and exactly one message must match it.
        MimeMessage[] mails = smtp.getReceivedMessagesForDomain("rep@client.example");
        assertEquals(1, mails.length);
        // The code is taken from the mail body, so the test does not depend on how the code is
        // generated.
        Matcher m = Pattern.compile("Код подтверждения: (\\d{4})").matcher((String) mails[0].getContent());
        assertTrue(m.find());

        clickOk("0000");
        assertEquals("Неверный код подтверждения.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.getPreferences(0).contains("email"));

        // The correct code saves both e-mail and orgName, hides the form and starts a download.
        // That download is awaited so it cannot run past tearDown.
        clickOk(m.group(1));
        assertEquals("rep@client.example", a.getPreferences(0).getString("email", ""));
        assertEquals("ООО Ромашка", a.getPreferences(0).getString("orgName", ""));
        assertEquals(View.GONE, a.findViewById(R.id.userDetails).getVisibility());
        assertNotNull(a.LoadTask);
        Tasks.await(a.LoadTask);
    }

    @Test
    public void noSmtpServerGivesItsToast() throws Exception {
        // With the SMTP server stopped, the send fails, and the task reports it through a toast
        // instead of throwing.
        smtp.stop();
        a.findViewById(R.id.sendConfirmCode).performClick();
        Tasks.await(a.MailTask);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Информация не отправлена"));
    }
}
