/*
 * Runs a line-oriented text console for GM commands over one socket. The constructor builds a
 * visitor that logs each result and writes it as framed text, and it sends the welcome text. run
 * decodes characters, gathers them into a line and executes the line with GmCmd.exec on each
 * newline. An Exit result writes "bye" and closes the socket. Text is encoded with the session's
 * charset if one is set, otherwise with the shared default.
 */
package gm.server;

import gm.GmCmd;
import gm.GmCmdResult;
import gm.GmCmdResultVistor;
import gm.GmSession;
import gm.Manual;
import gm.ThreadHelper;
import gm.Utils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Objects;

import xdb.Trace;

public class TelnetServer extends ThreadHelper {
	
	/**
	 * volatile so a setDefaultCharset call from another thread is seen by connections that start
	 * later.
	 */
	private static volatile Charset defaultCharset = Charset.forName("GBK");
	
	private final Socket client;
	private final GmCmdResultVistor resultVistor;

	public TelnetServer(Socket client) {
		super("TelnetServer#" + client.toString());
		this.client = client;
		this.resultVistor = GmCmdResultVistor.LOGGER.andThen(new GmCmdResultVistor() {

			@Override
			public void visit(GmCmdResult.Ok r) {
				String msg = null;
				if(r.result != null) {
					if(r.result instanceof String) {
						msg = (String)r.result;
					} else {
						msg = Utils.toJson(r.result, false);
					}
				}
				if(msg == null || msg.isEmpty()) {
					// An empty or missing result still produces a success message, because write
					// would skip an empty one.
					msg = "执行成功";
				}
				write(msg);
			}

			@Override
			public void visit(GmCmdResult.Exception r) {
				write(Utils.getExceptionStackTrace(r.exception));
			}

			@Override
			public void visit(GmCmdResult.Error r) {
				write(r.msg);
			}
			
			@Override
			public void visit(GmCmdResult.CommonError r) {
				write(r.msg != null ? r.msg : r.err.msg);
			}

			@Override
			public void visit(GmCmdResult.Exit r) {
				write("bye");
				close();
			}
		});
		// Runs on the constructing thread, so charset() here uses that thread's session, if any,
		// otherwise the default.
		this.write(Manual.welcome());
	}
	
	public static Charset getDefaultCharset() {
		return defaultCharset;
	}
	
	public static void setDefaultCharset(Charset charset) {
		defaultCharset = Objects.requireNonNull(charset);
	}
	
	/**
	 * A charset stored in the session under CHARSET_KEY takes precedence; with no session or no
	 * stored value, the default is used.
	 */
	public static Charset charset() {
		Charset selfCharset = null;
		GmSession session = GmSession.current();
		if(session != null) {
			selfCharset = (Charset)session.getData(GmSession.CHARSET_KEY);
		}
		return selfCharset == null ? defaultCharset : selfCharset;
	}
	
	@Override
	public void run() {
		GmSession.init();
		try {
			StringBuilder sb = new StringBuilder();
			// The reader's charset is fixed at connect time; a later change to the session charset
			// affects output only.
			InputStreamReader isr = new InputStreamReader(this.client.getInputStream(), charset());
			int ch = -1;
			while((ch = isr.read()) != -1) {
				switch(ch) {
				// LF (10) ends a line and CR (13) is ignored, so both CRLF and LF work; blank
				// lines run nothing.
				case 10:
					String cmdline = sb.toString().trim();
					sb.setLength(0);
					if(!cmdline.isEmpty()) {
						GmCmdResult result = GmCmd.exec(cmdline);
						result.accept(resultVistor);
					}
					break;
				case 13:
					break;
				// Backspace (8) drops the last buffered character and echoes " \b" to blank it on
				// the terminal.
				case 8:
					if(sb.length() > 0) {
						sb.deleteCharAt(sb.length()-1);
						this.client.getOutputStream().write(" \b".getBytes(charset()));
						this.client.getOutputStream().flush();
					}
					break;
				default:
					sb.append((char)ch);
				}
			}
		} catch (IOException e) {
			Trace.error("GMError", e);
		} finally {
			GmSession.destory();
			close();
		}
	}
	
	private void write(String msg) {
		if(msg == null || msg.isEmpty()) {
			return;
		}
		try {
			// Each message is wrapped between marker lines with CRLF endings so output from
			// different commands stays apart.
			msg = "<<<-------------------------------------------------------------\r\n" + msg + "\r\n------------------------------------------------------------>>>\r\n\r\n\r\n";
			this.client.getOutputStream().write(msg.getBytes(charset()));
		} catch (IOException e) {
			Trace.error("GMError", e);
		}
	}
	
	private void close() {
		try {
			this.client.close();
		} catch(Exception e) {
			Trace.error(e);
		}
	}
}
