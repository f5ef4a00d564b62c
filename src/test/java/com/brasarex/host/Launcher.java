package com.brasarex.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: mvn test -Dtest=Launcher [-Dsteps=FILE] [-Dshots=DIR]. Starts the mail server, opens the app as a tap on
 * its icon does, prints the screen and saves it as a PNG, then carries out the steps of FILE (see Host.step; and
 * "mail FROM: SUBJECT: TEXT [| FILE...]", delivered to the user's INBOX on the server), printing the screen after each. Not a test: its name keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMail's TLS server needs the JDK's provider
@Config(qualifiers = "w360dp-h800dp", shadows = {Host.LoadingWebView.class, Host.PrintService.class}) // a phone's screen; web views, printing
public class Launcher {

    @Test
    public void run() throws Exception {
        MailServer server = new MailServer(true).start();
        System.out.println("Mail server: " + server);
        try {
            File shots = new File(System.getProperty("shots", "target/launcher"));
            Host host = new Host();
            host.launch();
            System.out.print(host.screen());
            System.out.println("screenshot: " + host.screenshot(new File(shots, "start.png")));
            String steps = System.getProperty("steps");
            int n = 0;
            for (String line : steps == null ? new java.util.ArrayList<String>() : Files.readAllLines(Paths.get(steps))) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    System.out.println("> " + line);
                    if (line.startsWith("mail ")) {
                        String[] mail = line.substring(5).split(":", 3);
                        String[] text = mail[2].split("\\|", 2);
                        server.deliver(mail[0].trim(), mail[1].trim(), text[0].trim(), Host.files(text.length > 1 ? text[1] : ""));
                        line = "print";
                    }
                    host.step(line, System.out, shots);
                    System.out.println("screenshot: " + host.screenshot(new File(shots, "step-" + ++n + ".png")));
                }
            }
        } finally {
            server.stop();
        }
    }
}
