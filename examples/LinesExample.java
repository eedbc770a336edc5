import java.util.Iterator;
import java.util.List;

import net.calvevan.lj4l.core.io.LineReader;
import net.calvevan.lj4l.core.io.LineWriter;
import net.calvevan.lj4l.core.io.ResultData;
import net.calvevan.lj4l.core.io.local.LocalLineReader;
import net.calvevan.lj4l.core.io.local.LocalLineWriter;
import net.calvevan.lj4l.core.io.remote.sftp.SftpChannel;
import net.calvevan.lj4l.core.io.remote.sftp.SftpFileProxy;
import net.calvevan.lj4l.core.io.remote.sftp.SftpLineReader;
import net.calvevan.lj4l.core.io.remote.sftp.SftpLineWriter;
import net.calvevan.lj4l.core.io.remote.sftp.SftpSession;
import net.calvevan.lj4l.core.io.remote.sftp.SftpSessionBuilder;
import net.calvevan.lj4l.core.util.codec.CodecHelper;
import net.calvevan.lj4l.core.util.common.Lj4l;

/**
 * Writes five lines in two calls and tails them back, in a local file or over SFTP.
 * Run after building, from the project folder:
 *   java -cp "target/classes:target/dependency/*" examples/LinesExample.java lines.txt
 *   java -cp "target/classes:target/dependency/*" examples/LinesExample.java HOST PORT USER PASSWORD /remote/path/lines.txt
 */
public class LinesExample {

	public static void main(String[] args) throws Exception {
		LineWriter writer;
		LineReader reader;
		SftpChannel channel = null;
		if(args.length == 1) {
			writer = new LocalLineWriter(args[0]);
			reader = new LocalLineReader(args[0]);
		} else if(args.length == 5) {
			// The password is held encoded in memory from here on.
			Lj4l.setCodecKey(CodecHelper.generateKey(128));
			SftpSession session = new SftpSessionBuilder(args[0], Integer.parseInt(args[1]), args[2]).setPassword(args[3]).build();
			channel = new SftpChannel(session, true);
			writer = new SftpLineWriter(channel, false, args[4]);
			reader = new SftpLineReader(channel, false, args[4]);
		} else {
			System.out.println("usage: LinesExample LOCAL_FILE | LinesExample HOST PORT USER PASSWORD REMOTE_FILE");
			return;
		}
		write(writer, "one", "two", "three");
		write(writer, "four", "five");
		read(reader);
		// Nothing was added since: no lines.
		read(reader);
		writer.close();
		reader.close();
		if(channel != null) {
			int slash = args[4].lastIndexOf('/');
			for(SftpFileProxy child : new SftpFileProxy(channel, (slash > 0) ? args[4].substring(0, slash) : "/").getChildren()) {
				System.out.println("remote: " + child);
			}
			channel.close();
		}
	}

	private static void write(LineWriter writer, String... lines) {
		Iterator<String> it = List.of(lines).iterator();
		ResultData result = writer.writeLines(() -> it.hasNext() ? it.next() : null);
		System.out.println("written: " + result.getState() + ", " + result.getCount() + " lines");
	}

	private static void read(LineReader reader) {
		ResultData result = reader.readLines(line -> {
			System.out.println("read line: " + line);
			return(true);
		});
		System.out.println("read: " + result.getState() + ", " + result.getCount() + " lines, " + result.getProgress() + " %");
	}

}
