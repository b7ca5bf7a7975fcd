// Stand-in for an RTL-SDR device behind an rtl_tcp server, for this machine. It streams 8-bit IQ in real time
// carrying the messages of a text file (hex, no parity): Mode S at 1090 MHz (CRC-24 appended here), UAT at 978 MHz
// (Reed-Solomon parity appended here), about 100 a second, with a little noise; noise alone at other frequencies.
// java stubs/rtltcp/sdr/RtlTcpServer.java [-a 127.0.0.1] [-p 1234] MESSAGE_FILE

package sdr;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.SplittableRandom;

public class RtlTcpServer
{
	private static final String[] NAMES = {"", "frequency", "sample rate", "gain mode", "gain", "freq correction",
		"if gain", "test mode", "agc mode", "direct sampling", "offset tuning", "rtl xtal", "tuner xtal",
		"gain by index", "bias tee"};
	private static final String PREAMBLE = "1010000101000000";
	private static final double UAT_RATE = 1e6 / 0.96;
	private static final int BLOCK = 16384;
	private static final int[] EXP = new int[512], LOG = new int[256];

	static
	{
		for(int i = 0, x = 1; i < 255; i++)
		{
			EXP[i] = EXP[i + 255] = x;
			LOG[x] = i;
			x <<= 1;
			if(x > 255)
				x ^= 0x187;
		}
	}

	private final String address;
	private final int port;
	private final List<byte[]> modeS = new ArrayList<>(), uat = new ArrayList<>();
	/**
	 * Starts at 1090 MHz and 2 MS/s, where rtl_tcp defaults to 100 MHz and 2.048 MS/s, so a client
	 * that sets neither still gets Mode S.
	 */
	private volatile int frequency = 1090000000, sampleRate = 2000000;
	private ServerSocket server;
	private volatile Socket client;

	public RtlTcpServer(String address, int port, List<String> messages)
	{
		this.address = address;
		this.port = port;
		for(String line : messages)
		{
			String s = line.trim();
			int n = s.length();
			if(n == 0 || s.startsWith("#"))
				continue;
			if(!s.matches("[0-9A-Fa-f]+") || (n != 8 && n != 22 && n != 36 && n != 68))
				System.out.println("skipped line: " + s);
			else
				(n < 36 ? modeS : uat).add(encode(s));
		}
	}

	/** The message with its Mode S CRC-24 or UAT Reed-Solomon parity appended, as it is sent. */
	public static byte[] encode(String hex)
	{
		byte[] m = HexFormat.of().parseHex(hex);
		return m.length < 18 ? crc(m) : rs(m, m.length == 18 ? 12 : 14);
	}

	private static byte[] crc(byte[] m)
	{
		int c = 0;
		for(byte b : m)
		{
			c ^= (b & 255) << 16;
			for(int i = 0; i < 8; i++)
				c = ((c << 1) ^ ((c & 0x800000) != 0 ? 0xFFF409 : 0)) & 0xFFFFFF;
		}
		byte[] f = Arrays.copyOf(m, m.length + 3);
		for(int i = 0; i < 3; i++)
			f[m.length + i] = (byte) (c >> (16 - 8 * i));
		return f;
	}

	private static int mul(int a, int b)
	{
		return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
	}

	private static byte[] rs(byte[] m, int nroots)
	{
		int[] g = new int[nroots + 1], p = new int[nroots];
		g[0] = 1;
		for(int i = 0; i < nroots; i++)
			for(int k = i + 1; k > 0; k--)
				g[k] ^= mul(g[k - 1], EXP[120 + i]);
		for(byte b : m)
		{
			int fb = (b & 255) ^ p[0];
			for(int j = 0; j < nroots - 1; j++)
				p[j] = p[j + 1] ^ mul(fb, g[j + 1]);
			p[nroots - 1] = mul(fb, g[nroots]);
		}
		byte[] c = Arrays.copyOf(m, m.length + nroots);
		for(int j = 0; j < nroots; j++)
			c[m.length + j] = (byte) p[j];
		return c;
	}

	private static int bit(byte[] f, int i)
	{
		return f[i >> 3] >> (7 - (i & 7)) & 1;
	}

	private static float[] modulateModeS(byte[] f, int rate, SplittableRandom r)
	{
		int n = (int) Math.ceil((8 + f.length * 8) * rate / 1e6);
		float[] s = new float[2 * n];
		double phase = r.nextDouble(2 * Math.PI);
		for(int k = 0; k < n; k++)
		{
			int h = (int) ((k + 0.5) * 2e6 / rate);
			if(h < 16 ? PREAMBLE.charAt(h) == '1' : h / 2 - 8 < f.length * 8 && bit(f, h / 2 - 8) == 1 - (h & 1))
			{
				s[2 * k] = (float) (100 * Math.cos(phase));
				s[2 * k + 1] = (float) (100 * Math.sin(phase));
			}
		}
		return s;
	}

	private static float[] modulateUat(byte[] c, int rate, SplittableRandom r)
	{
		int bits = 36 + c.length * 8, n = (int) Math.ceil(bits * (rate / UAT_RATE));
		float[] s = new float[2 * n];
		double phase = r.nextDouble(2 * Math.PI), step = 2 * Math.PI * 312500 / rate;
		for(int k = 0; k < n; k++)
		{
			int b = Math.min(bits - 1, (int) ((k + 0.5) * UAT_RATE / rate));
			phase += (b < 36 ? (int) (0xEACDDA4E2L >> (35 - b)) & 1 : bit(c, b - 36)) == 1 ? step : -step;
			s[2 * k] = (float) (100 * Math.cos(phase));
			s[2 * k + 1] = (float) (100 * Math.sin(phase));
		}
		return s;
	}

	private static byte sample(double v)
	{
		return (byte) Math.max(0, Math.min(255, (int) Math.floor(v + 128)));
	}

	private void commands(Socket s)
	{
		try (DataInputStream in = new DataInputStream(s.getInputStream()))
		{
			while(true)
			{
				int c = in.readUnsignedByte(), v = in.readInt();
				// Only frequency (1) and sample rate (2) take effect; gain, AGC and the other
				// commands are only printed, and the noise and signal levels stay the same.
				if(c == 1)
					frequency = v;
				else if(c == 2 && v > 0)
					sampleRate = v;
				System.out.println("set " + (c > 0 && c < NAMES.length ? NAMES[c] : "command " + c) + " " + v);
			}
		}
		catch(IOException e)
		{
		}
	}

	private void serve(Socket s) throws IOException, InterruptedException
	{
		OutputStream out = s.getOutputStream();
		out.write(new byte[] {'R', 'T', 'L', '0', 0, 0, 0, 5, 0, 0, 0, 29});
		Thread t = new Thread(() -> commands(s));
		t.setDaemon(true);
		t.start();
		SplittableRandom r = new SplittableRandom();
		byte[] buf = new byte[2 * BLOCK];
		float[] sig = null;
		int pos = 0, wait = 0, next = 0, rate = 0;
		long start = 0, sent = 0;
		while(true)
		{
			if(rate != sampleRate)
			{
				rate = sampleRate;
				start = System.nanoTime();
				sent = 0;
			}
			for(int k = 0; k < buf.length; k += 2)
			{
				double i = 3 * r.nextGaussian(), q = 3 * r.nextGaussian();
				if(sig != null)
				{
					i += sig[pos++];
					q += sig[pos++];
					if(pos == sig.length)
						sig = null;
				}
				if(--wait <= 0)
				{
					int f = frequency;
					// Messages need the exact frequency: a tuner even 1 Hz off gets noise alone,
					// though a real receiver would still pick up a signal inside its sampled
					// bandwidth.
					List<byte[]> l = f == 1090000000 ? modeS : f == 978000000 ? uat : List.of();
					if(!l.isEmpty())
					{
						byte[] m = l.get(next++ % l.size());
						sig = l == modeS ? modulateModeS(m, rate, r) : modulateUat(m, rate, r);
						pos = 0;
					}
					wait = Math.max(rate / 100, sig == null ? 1 : sig.length / 2 + 1);
				}
				buf[k] = sample(i);
				buf[k + 1] = sample(q);
			}
			out.write(buf);
			sent += BLOCK;
			// Pacing comes from the system clock, matching samples sent to elapsed time; falling
			// over a second behind restarts the count rather than sending faster to catch up.
			long ahead = start + sent * 1000000000L / rate - System.nanoTime();
			if(ahead > 0)
				Thread.sleep(ahead / 1000000, (int) (ahead % 1000000));
			else if(ahead < -1000000000L)
				rate = 0;
		}
	}

	public void start() throws IOException
	{
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(address, port));
		Thread t = new Thread(() ->
		{
			while(!server.isClosed())
			{
				try (Socket s = server.accept())
				{
					client = s;
					System.out.println("client connected: " + s.getRemoteSocketAddress());
					serve(s);
				}
				catch(IOException e)
				{
					if(client != null)
						System.out.println("client left");
				}
				catch(InterruptedException e)
				{
					return;
				}
				client = null;
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void close()
	{
		try
		{
			if(server != null)
				server.close();
			Socket s = client;
			if(s != null)
				s.close();
		}
		catch(IOException e)
		{
		}
	}

	public static void main(String[] args) throws Exception
	{
		String address = "127.0.0.1", file = null;
		int port = 1234;
		for(int i = 0; i < args.length; i++)
			if(args[i].equals("-a") && i + 1 < args.length)
				address = args[++i];
			else if(args[i].equals("-p") && i + 1 < args.length)
				port = Integer.parseInt(args[++i]);
			else
				file = args[i];
		if(file == null)
		{
			System.err.println("usage: java RtlTcpServer.java [-a 127.0.0.1] [-p 1234] MESSAGE_FILE");
			System.exit(2);
		}
		RtlTcpServer s = new RtlTcpServer(address, port, Files.readAllLines(Path.of(file)));
		s.start();
		System.out.println("listening on " + address + ":" + port + " with " + s.modeS.size() + " Mode S and "
			+ s.uat.size() + " UAT messages");
		Thread.sleep(Long.MAX_VALUE);
	}
}
