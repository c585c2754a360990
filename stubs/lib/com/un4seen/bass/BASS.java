/*
 * Stand-in for the native BASS audio library, written for this project from its callers
 * (BassMediaPlayer, Equalizer, Preamp). There is no audio device and no decoding: data that is
 * "played" is dropped. The network stream, metadata, buffer figures, syncs, configuration and
 * effect parameters do real work. Constant values are this stand-in's own.
 *
 * Threads: the DOWNLOADPROC (headers, with BASS_STREAM_STATUS) runs on the thread calling
 * BASS_StreamCreateURL, before it returns. SYNC_META and SYNC_END procs run on the stream's own
 * download thread ("BASS download <handle>", a daemon).
 */
package com.un4seen.bass;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BASS {
	// Error codes (BASS_ErrorGetCode)
	public static final int BASS_OK = 0;
	public static final int BASS_ERROR_HANDLE = 1;   // unknown stream or fx handle
	public static final int BASS_ERROR_FILEOPEN = 2; // connection refused / failed
	public static final int BASS_ERROR_TIMEOUT = 3;  // connect or read timed out
	public static final int BASS_ERROR_HTTP = 4;     // server answered with status >= 400
	public static final int BASS_ERROR_ILLPARAM = 5; // EQ band never set, parameters not copyable
	public static final int BASS_ERROR_NOTAVAIL = 6; // plugins are not available

	// Configuration options; NET_AGENT (User-Agent) and NET_PROXY ("host:port", null = direct) are
	// Strings for BASS_SetConfigPtr, NET_TIMEOUT / NET_READTIMEOUT (0 = none) / NET_BUFFER are ms.
	public static final int BASS_CONFIG_BUFFER = 101, BASS_CONFIG_UPDATETHREADS = 102, BASS_CONFIG_FLOAT = 103,
			BASS_CONFIG_FLOATDSP = 104, BASS_CONFIG_DEV_BUFFER = 105, BASS_CONFIG_DEV_PERIOD = 106,
			BASS_CONFIG_NET_TIMEOUT = 107, BASS_CONFIG_NET_READTIMEOUT = 108, BASS_CONFIG_NET_BUFFER = 109,
			BASS_CONFIG_NET_PREBUF = 110, BASS_CONFIG_NET_PLAYLIST = 111, BASS_CONFIG_NET_AGENT = 112,
			BASS_CONFIG_NET_PROXY = 113;

	// BASS_StreamCreateURL flags (distinct bits)
	public static final int BASS_SAMPLE_FLOAT = 0x1, BASS_STREAM_BLOCK = 0x2, BASS_STREAM_STATUS = 0x4,
			BASS_STREAM_AUTOFREE = 0x8;

	public static final int BASS_FILEPOS_END = 1, BASS_FILEPOS_BUFFER = 2, BASS_FILEPOS_CONNECTED = 3;
	public static final int BASS_SYNC_END = 1, BASS_SYNC_META = 2, BASS_SYNC_OGG_CHANGE = 3;
	public static final int BASS_TAG_META = 1, BASS_TAG_OGG = 2;
	public static final int BASS_ATTRIB_NOBUFFER = 1;

	public interface SYNCPROC {
		void SYNCPROC(int handle, int channel, int data, Object user);
	}

	public interface DOWNLOADPROC {
		void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
	}

	public static class BASS_CHANNELINFO {
		public int freq;
		public int chans;
		public int flags;
	}

	private static final class Stream {
		int handle, flags, rate; // rate: bytes per second (icy-br * 125)
		long size, kept, playStartMs; // size: buffer size in bytes; kept: downloaded bytes kept
		boolean playing, connected = true, freed;
		String meta;
		HttpURLConnection conn;
		Thread thread;
		final List<Sync> syncs = new ArrayList<>();
		final Map<Integer, Float> attribs = new HashMap<>();

		long buffered() { // bytes downloaded and not yet played
			long played = playing ? (now() - playStartMs) * rate / 1000 : 0;
			return Math.max(0, Math.min(size, kept - played));
		}
	}

	private static final class Sync {
		int handle, type;
		SYNCPROC proc;
		Object user;
	}

	private static final class Fx {
		int channel, type;
		final Map<Integer, Object> params = new HashMap<>(); // copies; PEAKEQ: by lBand, others: key 0

		int key(Object params) {
			return type == BASS_FX.BASS_FX_BFX_PEAKEQ ? ((BASS_FX.BASS_BFX_PEAKEQ) params).lBand : 0;
		}
	}

	// All state is guarded by BASS.class (the static synchronized methods); callbacks run unlocked.
	private static final Map<Integer, Object> config = new HashMap<>();
	private static final Map<Integer, Stream> streams = new HashMap<>();
	private static final Map<Integer, Fx> fxs = new HashMap<>();
	private static final ThreadLocal<Integer> error = new ThreadLocal<>();
	private static int lastHandle, initFreq;
	private static float volume = 1;

	static {
		config.put(BASS_CONFIG_NET_TIMEOUT, 5000);
		config.put(BASS_CONFIG_NET_READTIMEOUT, 0);
		config.put(BASS_CONFIG_NET_BUFFER, 5000);
	}

	private static long now() {
		return System.nanoTime() / 1000000;
	}

	private static boolean set(int code) {
		error.set(code);
		return code == BASS_OK;
	}

	private static int fail(int code) {
		error.set(code);
		return 0;
	}

	private static int ok(int handle) {
		error.set(BASS_OK);
		return handle;
	}

	private static synchronized int cfg(int option) {
		Object v = config.get(option);
		return v instanceof Integer ? (Integer) v : 0;
	}

	public static int BASS_ErrorGetCode() {
		Integer code = error.get();
		return code == null ? BASS_OK : code;
	}

	public static synchronized boolean BASS_SetConfig(int option, int value) {
		config.put(option, value);
		return set(BASS_OK);
	}

	public static synchronized boolean BASS_SetConfigPtr(int option, Object value) {
		config.put(option, value);
		return set(BASS_OK);
	}

	public static int BASS_GetConfig(int option) {
		return ok(cfg(option));
	}

	public static synchronized boolean BASS_Init(int device, int freq, int flags) {
		initFreq = freq;
		return set(BASS_OK);
	}

	public static boolean BASS_Free() {
		List<Integer> all;
		synchronized (BASS.class) {
			all = new ArrayList<>(streams.keySet());
		}
		for (int handle : all)
			BASS_StreamFree(handle);
		return set(BASS_OK);
	}

	public static int BASS_PluginLoad(String file, int flags) {
		return fail(BASS_ERROR_NOTAVAIL);
	}

	public static boolean BASS_PluginFree(int handle) {
		return set(BASS_OK);
	}

	public static synchronized boolean BASS_SetVolume(float value) {
		volume = value;
		return set(BASS_OK);
	}

	/** Blocks while connecting; 0 on failure with BASS_ERROR_FILEOPEN, _TIMEOUT or _HTTP. */
	public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
		Object agent, proxy;
		synchronized (BASS.class) {
			agent = config.get(BASS_CONFIG_NET_AGENT);
			proxy = config.get(BASS_CONFIG_NET_PROXY);
		}
		final Stream s = new Stream();
		final DataInputStream in;
		try {
			Proxy p = Proxy.NO_PROXY;
			if (proxy != null && !proxy.toString().isEmpty()) {
				String hostPort = proxy.toString();
				int colon = hostPort.lastIndexOf(':');
				p = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(
						hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))));
			}
			s.conn = (HttpURLConnection) new URL(url).openConnection(p);
			s.conn.setConnectTimeout(cfg(BASS_CONFIG_NET_TIMEOUT));
			s.conn.setReadTimeout(cfg(BASS_CONFIG_NET_READTIMEOUT));
			if (agent != null)
				s.conn.setRequestProperty("User-Agent", agent.toString());
			s.conn.setRequestProperty("Icy-MetaData", "1");
			if (s.conn.getResponseCode() >= 400) {
				s.conn.disconnect();
				return fail(BASS_ERROR_HTTP);
			}
			in = new DataInputStream(s.conn.getInputStream());
		} catch (IOException e) {
			return fail(e instanceof SocketTimeoutException ? BASS_ERROR_TIMEOUT : BASS_ERROR_FILEOPEN);
		}

		// with STATUS: "HTTP/1.1 200 OK\0Name: value\0...\0\0" (the header bytes as received), length 0
		if (proc != null && (flags & BASS_STREAM_STATUS) != 0) {
			StringBuilder headers = new StringBuilder();
			for (int i = 0; s.conn.getHeaderField(i) != null; i++) {
				String key = s.conn.getHeaderFieldKey(i);
				headers.append(key == null ? "" : key + ": ").append(s.conn.getHeaderField(i)).append('\0');
			}
			byte[] bytes = headers.append('\0').toString().getBytes(StandardCharsets.ISO_8859_1);
			proc.DOWNLOADPROC(ByteBuffer.wrap(bytes), 0, user);
		}

		final int metaint = intHeader(s.conn, "icy-metaint", 0);
		s.flags = flags;
		s.rate = intHeader(s.conn, "icy-br", 128) * 125;
		s.size = Math.max(1, s.rate * (long) cfg(BASS_CONFIG_NET_BUFFER) / 1000);
		s.thread = new Thread(new Runnable() {
			public void run() {
				download(s, in, metaint);
			}
		});
		s.thread.setDaemon(true);
		synchronized (BASS.class) {
			s.handle = ++lastHandle;
			streams.put(s.handle, s);
		}
		s.thread.setName("BASS download " + s.handle);
		s.thread.start();
		return ok(s.handle);
	}

	private static int intHeader(HttpURLConnection conn, String name, int absent) {
		try {
			return Integer.parseInt(conn.getHeaderField(name).trim());
		} catch (RuntimeException e) { // absent or not a number
			return absent;
		}
	}

	/** The stream's download thread: counts and drops audio, reads ICY metadata, fires the syncs. */
	private static void download(Stream s, DataInputStream in, int metaint) {
		byte[] buf = new byte[4096];
		int untilMeta = metaint;
		try {
			for (int n; (n = in.read(buf, 0, metaint > 0 ? Math.min(buf.length, untilMeta) : buf.length)) >= 0;) {
				synchronized (BASS.class) {
					if (s.freed)
						return;
					s.kept += Math.min(n, s.size - s.buffered()); // bytes beyond a full buffer are dropped
				}
				if (metaint > 0 && (untilMeta -= n) == 0) {
					untilMeta = metaint;
					byte[] block = new byte[in.readUnsignedByte() * 16];
					in.readFully(block);
					if (block.length > 0 && newMeta(s, new String(block, StandardCharsets.UTF_8).replaceAll("\0+$", "")))
						fire(s, BASS_SYNC_META);
				}
			}
		} catch (IOException e) {
			// a failed or timed-out read counts as the server closing the stream
		}
		s.conn.disconnect();
		synchronized (BASS.class) {
			s.connected = false;
			try {
				while (!s.playing && !s.freed) // the end is reached once the channel plays
					BASS.class.wait();
			} catch (InterruptedException e) {
				return;
			}
			if (s.freed)
				return;
		}
		fire(s, BASS_SYNC_END);
		if ((s.flags & BASS_STREAM_AUTOFREE) != 0)
			BASS_StreamFree(s.handle);
	}

	/** Keeps the metadata text; true if SYNC_META procs are due (the channel plays). */
	private static synchronized boolean newMeta(Stream s, String text) {
		s.meta = text;
		return s.playing && !s.freed;
	}

	private static void fire(Stream s, int type) {
		List<Sync> due = new ArrayList<>();
		synchronized (BASS.class) {
			for (Sync sync : s.syncs)
				if (sync.type == type)
					due.add(sync);
		}
		for (Sync sync : due)
			sync.proc.SYNCPROC(sync.handle, s.handle, 0, sync.user);
	}

	/** Closes the connection and waits for the download thread to end (unless called on it). */
	public static boolean BASS_StreamFree(int handle) {
		Stream s;
		synchronized (BASS.class) {
			s = streams.remove(handle);
			if (s == null)
				return set(BASS_ERROR_HANDLE);
			s.freed = true;
			for (Iterator<Fx> it = fxs.values().iterator(); it.hasNext();)
				if (it.next().channel == handle)
					it.remove();
			BASS.class.notifyAll();
		}
		s.conn.disconnect();
		if (Thread.currentThread() != s.thread) {
			try {
				s.thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		return set(BASS_OK);
	}

	public static synchronized long BASS_StreamGetFilePosition(int handle, int mode) {
		Stream s = streams.get(handle);
		if (s == null || mode < BASS_FILEPOS_END || mode > BASS_FILEPOS_CONNECTED) {
			set(s == null ? BASS_ERROR_HANDLE : BASS_ERROR_ILLPARAM);
			return -1;
		}
		set(BASS_OK);
		return mode == BASS_FILEPOS_END ? s.size : mode == BASS_FILEPOS_BUFFER ? s.buffered() : s.connected ? 1 : 0;
	}

	/** SYNC_META and SYNC_END procs run on the stream's download thread; SYNC_OGG_CHANGE never fires. */
	public static synchronized int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
		Stream s = streams.get(handle);
		if (s == null)
			return fail(BASS_ERROR_HANDLE);
		Sync sync = new Sync();
		sync.handle = ++lastHandle;
		sync.type = type;
		sync.proc = proc;
		sync.user = user;
		s.syncs.add(sync);
		return ok(sync.handle);
	}

	public static synchronized boolean BASS_ChannelPlay(int handle, boolean restart) {
		Stream s = streams.get(handle);
		if (s == null)
			return set(BASS_ERROR_HANDLE);
		if (!s.playing) {
			s.playing = true;
			s.playStartMs = now();
			BASS.class.notifyAll();
		}
		return set(BASS_OK);
	}

	public static synchronized boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
		Stream s = streams.get(handle);
		if (s == null)
			return set(BASS_ERROR_HANDLE);
		info.freq = initFreq;
		info.chans = 2;
		info.flags = s.flags;
		return set(BASS_OK);
	}

	/** TAG_META: the last ICY metadata text, null before any; TAG_OGG: always null. */
	public static synchronized Object BASS_ChannelGetTags(int handle, int tags) {
		Stream s = streams.get(handle);
		set(s == null ? BASS_ERROR_HANDLE : BASS_OK);
		return s != null && tags == BASS_TAG_META ? s.meta : null;
	}

	public static synchronized boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
		Stream s = streams.get(handle);
		if (s == null)
			return set(BASS_ERROR_HANDLE);
		s.attribs.put(attrib, value);
		return set(BASS_OK);
	}

	public static synchronized int BASS_ChannelSetFX(int handle, int type, int priority) {
		if (!streams.containsKey(handle))
			return fail(BASS_ERROR_HANDLE);
		Fx fx = new Fx();
		fx.channel = handle;
		fx.type = type;
		fxs.put(++lastHandle, fx);
		return ok(lastHandle);
	}

	public static synchronized boolean BASS_ChannelRemoveFX(int handle, int fx) {
		Fx f = fxs.get(fx);
		if (f == null || f.channel != handle)
			return set(BASS_ERROR_HANDLE);
		fxs.remove(fx);
		return set(BASS_OK);
	}

	public static boolean BASS_FXReset(int handle) {
		return set(BASS_OK);
	}

	/** Keeps a copy of the public fields of params (PEAKEQ: one copy per lBand). */
	public static synchronized boolean BASS_FXSetParameters(int handle, Object params) {
		Fx f = fxs.get(handle);
		if (f == null)
			return set(BASS_ERROR_HANDLE);
		try {
			f.params.put(f.key(params), copy(params, params.getClass().getConstructor().newInstance()));
		} catch (ReflectiveOperationException e) {
			return set(BASS_ERROR_ILLPARAM);
		}
		return set(BASS_OK);
	}

	/** Fills params from the kept copy (PEAKEQ: the band params.lBand names, which must have been set). */
	public static synchronized boolean BASS_FXGetParameters(int handle, Object params) {
		Fx f = fxs.get(handle);
		if (f == null)
			return set(BASS_ERROR_HANDLE);
		Object kept = f.params.get(f.key(params));
		if (kept == null) // nothing set yet: PEAKEQ fails, other types leave params as they are
			return set(f.type == BASS_FX.BASS_FX_BFX_PEAKEQ ? BASS_ERROR_ILLPARAM : BASS_OK);
		try {
			copy(kept, params);
		} catch (ReflectiveOperationException | IllegalArgumentException e) { // params of another class
			return set(BASS_ERROR_ILLPARAM);
		}
		return set(BASS_OK);
	}

	private static Object copy(Object from, Object to) throws IllegalAccessException {
		for (Field field : from.getClass().getFields())
			field.set(to, field.get(from));
		return to;
	}
}
