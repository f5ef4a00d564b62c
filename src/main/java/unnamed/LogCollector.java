/*
 * Gathers this process's lines from the logcat buffer into one string under a header, with each
 * piece separated by "<br />", and then clears the buffer. Errors while running or reading logcat
 * are swallowed, so the result is at least the header.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogCollector {
	
	public static String getSystemLog() {

		final StringBuilder log = new StringBuilder();
		final String seperator = "<br />";
		
		log.append(seperator);
		log.append(seperator);
		log.append(" ==== SYSTEM-LOG ===");
		log.append(seperator);
		log.append(seperator);

		final int pid = android.os.Process.myPid();
		
		try {
			
			// -d dumps the current buffer and exits, so readLine eventually returns null and the
			// loop ends.
			final String command = String.format("logcat -d -v threadtime *:*");
			final Process process = Runtime.getRuntime().exec(command);
			final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = null;
			
			try {
			while ((line = reader.readLine()) != null) {
			    
				// Keeps only lines whose pid column (third field in threadtime format)
				// equals this process id.
				final String[] fields = line.trim().split("\\s+");
				// In threadtime format a line reads "<date> <time> <pid> <tid> <level> <tag>:
				// <msg>". With myPid 4321, a line whose third field is "4321" is kept. Lines with
				// two or fewer fields, such as buffer banners, are skipped.
				if (fields.length > 2 && fields[2].equals(String.valueOf(pid))) {
					log.append(line);
					log.append(seperator);
				}
			}
			} finally {
				// Closing and destroying in finally ends the child process even when reading
				// throws.
				reader.close();
				process.destroy();
			}
		} catch (IOException e) {

		}

		// Clear log buffer
		try {
			// Clearing runs even when collection failed, so a later call sees only lines logged
			// after this one.
			Runtime.getRuntime().exec("logcat -c");
		} catch (IOException e) {

		}
		
		return log.toString();
	}
}
