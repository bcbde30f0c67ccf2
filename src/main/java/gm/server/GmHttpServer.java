/*
 * Exposes GM commands over the JDK HttpServer. The constructor normalizes the context path,
 * indexes each command accepted by the predicate under "module/cmd", and builds a JSON formatter
 * that logs every result before mapping its kind to ret_code and err_msg. start binds the server
 * on that context, loads the HTML pages and starts serving. Each request goes through handle into
 * doHandle, which strips the context and refuses all work outside test mode. It then serves one of
 * three page prefixes, or looks up a command, gathers GET query or POST body pairs, converts them
 * into arguments, and runs the command in a GmProcedure inside a fresh GmSession. The reply is
 * either the formatted text or HTML.
 */
package gm.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import gm.Gm;
import gm.GmCmdCommonError;
import gm.GmCmdResult;
import gm.GmCmdResultFormatter;
import gm.GmCmdResultVistor;
import gm.GmCmdResultVistorR;
import gm.GmProcedure;
import gm.GmSession;
import gm.Meta;
import gm.Metas;
import gm.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import xdb.Trace;

/**
 * http://ip:port/{context}
 **/
public class GmHttpServer implements HttpHandler {
	
	/**
	 * These three names are matched with startsWith against the request path after the context is
	 * removed.
	 */
	private static final String INDEXHTML = "INDEXHTML";
	
	private static final String LEFTHTML = "LEFTHTML";
	
	private static final String RIGHTHTML = "RIGHTHTML";
	
	/**
	 * Static and filled by initHtml, so the last initHtml call on any instance decides what the
	 * static getters return.
	 */
	private static String rightHtml;
	
	private static String rightGmModuleHtml;
	
	private final String ip;				// null 表示通配符地址，即监听所有可用网卡

	private final int port;
	
	private final String context;
	
	/**
	 * Keys are module name, "/", command name exactly as Meta returns them; getCmd lowercases its
	 * inputs, but doHandle looks up the raw request path.
	 */
	private final Map<String, Meta.Cmd> cmdMap;
	private final GmCmdResultFormatter formatter;
	
	private String indexHtml;
	private String leftHtml;
	
	/**
	 * Normalization examples: null becomes "/gm/", and "admin" becomes "/admin/".
	 */
	public GmHttpServer(String ip, int port, String context, Predicate<Meta.Cmd> predicate) {
		context = context == null ? "gm" : context;
		if (!context.startsWith("/"))
			context = "/" + context;
		if (!context.endsWith("/"))
			context = context + "/";
		Map<String, Meta.Cmd> cmdMap = new HashMap<>();
		Metas.INSTANCE.allModules().stream().flatMap(module -> {
			return module.getCmds().stream();
		}).filter(predicate).forEach(cmd -> {
			// If two commands share a key, the later put replaces the earlier one.
			cmdMap.put(cmd.getModule().getName()+"/"+cmd.getName(), cmd);
		});
		this.ip = ip;
		this.port = port;
		this.context = context;
		this.cmdMap = cmdMap;
		// Exit and Ok both give ret_code 0, Exception gives 1 with the stack trace, Ok includes
		// "result" only when it is non-null, and the error kinds take their own codes.
		this.formatter = new GmCmdResultFormatter(GmCmdResultVistor.LOGGER.andThen(new GmCmdResultVistorR<String>() {

			@Override
			public String visit(GmCmdResult.Exit r) {
				Map<String, Object> ret = new LinkedHashMap<>();
				ret.put("ret_code", 0);
				ret.put("err_msg", r.msg);
				return Utils.toJson(ret, true, false);			
				}

			@Override
			public String visit(GmCmdResult.Error r) {
				Map<String, Object> ret = new LinkedHashMap<>();
				ret.put("ret_code", r.code);
				ret.put("err_msg", r.msg);
				return Utils.toJson(ret, true, false);
			}

			@Override
			public String visit(GmCmdResult.CommonError r) {
				Map<String, Object> ret = new LinkedHashMap<>();
				ret.put("ret_code", r.err.code);
				ret.put("err_msg", r.msg != null ? r.msg : r.err.msg);
				return Utils.toJson(ret, true, false);
			}

			@Override
			public String visit(GmCmdResult.Exception r) {
				Map<String, Object> ret = new LinkedHashMap<>();
				ret.put("ret_code", 1);
				ret.put("err_msg", Utils.getExceptionStackTrace(r.exception));
				return Utils.toJson(ret, true, false);
			}

			@Override
			public String visit(GmCmdResult.Ok r) {
				Map<String, Object> ret = new LinkedHashMap<>();
				ret.put("ret_code", 0);
				if (r.result != null) {
					ret.put("result", r.result);
				}
				return Utils.toJson(ret, true, false);
			}
			
		}));
	}
	
	/**
	 * Threads are named gmhttp-thread-1, gmhttp-thread-2 and so on, with a counter per executor;
	 * the cached pool reuses idle threads and creates new ones on demand.
	 */
	public static ExecutorService defaultExecutor() {
		AtomicInteger threadCount = new AtomicInteger();
		ThreadFactory tf = Executors.defaultThreadFactory();
		return Executors.newCachedThreadPool(r -> {
			Thread t = tf.newThread(r);
			t.setName("gmhttp-thread-" + threadCount.incrementAndGet());
			return t;
		});
	}
	
	public static String getRighthtml() {
		return rightHtml;
	}

	public static String getRightGmModuleHtml() {
		return rightGmModuleHtml;
	}

	public void start(ExecutorService executor) throws IOException {
		InetSocketAddress sa = this.ip == null ? new InetSocketAddress(this.port) : new InetSocketAddress(this.ip, this.port);
		HttpServer server = HttpServer.create(sa, 0);
		server.createContext(this.context, this);
		executor = executor != null ? executor : defaultExecutor();
		// Pages load before server.start, so the first request already sees them.
		initHtml();
		server.setExecutor(executor);
		server.start();
	}
	
	public String getContext() {
		return this.context;
	}
	
	public Meta.Cmd getCmd(String module, String cmd) {
		return this.cmdMap.get(module.toLowerCase()+"/"+cmd.toLowerCase());
	}
	
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			doHandle(exchange);
		} catch (Exception e) {
			// Any exception escaping doHandle is reported as an Exception result, and the finally
			// block closes the exchange in every case.
			this.response(exchange, new GmCmdResult.Exception(e));
			Trace.error("Http", e);
		} finally {
			exchange.close();
		}
	}
	
	private void doHandle(HttpExchange exchange) throws Exception {
		URI uri = exchange.getRequestURI();
		String path = uri.getPath();
		// The server routes only paths under the context here; for example, with "/gm/",
		// "/gm/role/kick/" becomes "role/kick/" and then "role/kick".
		path = path.substring(this.context.length());
		if (path.endsWith("/"))
			path = path.substring(0, path.length()-1);

		// This check comes before the page prefixes, so outside test mode even the HTML pages are
		// refused.
		if (!Gm.isTest()) { //非测试环境，禁止GM操作权限
			this.response(exchange, new GmCmdResult.CommonError(GmCmdCommonError.FORBID));
			return;
		}
		
		if (path.startsWith(INDEXHTML)) {
			this.responseHtml(exchange, indexHtml);
			return;
		}
		
		if (path.startsWith(LEFTHTML)) {
			this.responseHtml(exchange, this.leftHtml);
			return;
		}
		
		if (path.startsWith(RIGHTHTML)) {
			this.responseRightHtml(exchange, path);
			return;
		}
		
		// The lookup is case-sensitive and uses the path as sent.
		Meta.Cmd cmd = this.cmdMap.get(path);
		if (cmd == null) {
			this.response(exchange, new GmCmdResult.CommonError(GmCmdCommonError.INVALID_CMD));
			return;
		}
		Map<String,String> httpparams = new HashMap<>();
		String method = exchange.getRequestMethod();
		if ("get".equalsIgnoreCase(method)) {
			String query = uri.getQuery();
			if (query != null) {
				// Pairs that do not split into exactly two parts are logged and dropped, such as
				// "flag", "a=1=2", or "a=" (split drops the trailing empty string); a repeated key
				// keeps its last value.
				String[] pairs = query.split("&");
				for (String pair : pairs) {
					String[] kv= pair.split("=");
					if (kv.length == 2) {
						httpparams.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
					}
					else {
						Trace.warn("http request query error. pair = "+pair+", cmd = "+cmd.getFullName() + ", query = "+query);
					}
				}
			}
		}
		else if ("post".equalsIgnoreCase(method)) {
			InputStream in = exchange.getRequestBody();
			// The body is read with the platform default charset, then each line is split into
			// pairs and URL-decoded as UTF-8; methods other than GET and POST leave httpparams
			// empty.
			BufferedReader reader=new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = reader.readLine()) != null) {
				String[] pairs = line.split("&");
				for (String pair : pairs) {
					String[] kv= pair.split("=");
					if (kv.length == 2) {
						httpparams.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
					}
					else {
						Trace.warn("http request body error. pair = "+pair+", cmd = "+cmd.getFullName() + ", httpparams = "+httpparams.toString());
					}
				}
			}
		}
		List<Meta.Param> paramlist = cmd.getParams();
		Object[] args = new Object[cmd.getParams().size()];
		// A parameter whose type can hold a Map and is named "httpparams" receives the whole map,
		// and one typed for HttpExchange receives the exchange. Every other parameter is looked up
		// by name and converted; if it is missing or cannot be converted, a PARAM_ERROR is sent
		// and the command does not run.
		for (int i = 0; i < args.length; i++) {
			Meta.Param param = paramlist.get(i);
			if (param.getType().isAssignableFrom(Map.class)) {
				if (param.getName().equals("httpparams")) {
					args[i] = httpparams;
					continue;
				}
			}
			else if (param.getType().isAssignableFrom(HttpExchange.class)) {
				args[i] = exchange;
				continue;
			}
			String value = httpparams.get(param.getName());
			if (value == null) {
				this.response(exchange, new GmCmdResult.CommonError(GmCmdCommonError.PARAM_ERROR, cmd.getFullName() + "["+param.getName()+"] param required!!!"));
				return;
			}
			try {
				args[i] = Utils.convert(value, param.getType());
			} catch (Exception e) {
				this.response(exchange, new GmCmdResult.CommonError(GmCmdCommonError.PARAM_ERROR, cmd.getFullName() + "["+param.getName()+"] " + e.getMessage()));
				return;
			}
		}
		GmCmdResult result = null;
		// A new session per request; a non-blank roleid goes through Long.decode, so "0x10" and
		// "#10" are read as hex, and a bad value throws, which becomes an exception result.
		GmSession.init();
		try {
			String roleidstr = httpparams.get("roleid");
			if(roleidstr != null && !roleidstr.trim().isEmpty()) {
				GmSession.current().setRoleid(Long.decode(roleidstr.trim()));
			}
			GmProcedure p = new GmProcedure(cmd, args);
			if(cmd.isAutoTransaction()) {
				p.call();
			} else {
				p.process();
			}
			result = p.getResult();
		} catch(Throwable e) {
			// Any Throwable, Errors included, becomes an exception result, and the session is
			// still destroyed.
			result = GmCmdResult.exception(e);
		} finally {
			GmSession.destory();
		}
		if(path.startsWith("exporthtml/")) {
			this.responseHtml(exchange, result.getHtmlResult());
		} else {
			this.response(exchange, result);
		}
	}

	public void registerFormatterImpl(Meta.Module module, GmCmdResultVistorR<String> formatterImpl) {
		this.formatter.registerFormatterImpl(module, formatterImpl);
	}
	
	/**
	 * Status is always 200, and failures show only through ret_code. A length of 0 makes the JDK
	 * server send a chunked body, and handle closes the exchange afterward.
	 */
	protected void response(HttpExchange exchange, GmCmdResult result) {
		String resultMsg = this.formatter.format(result);
		try {
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Content-Type", "text/plain;charset=UTF-8");
			responseHeaders.set("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(resultMsg.getBytes(Charset.forName("UTF-8")));
		} catch(Throwable t) {
			Trace.error("Http", t);
		}
	}
	
	/**
	 * Looks for the file relative to the working directory first, then at the classpath root; any
	 * exception prints a trace and yields "".
	 */
	private String readHtml(String htmlFile) {
		try {
			BufferedReader br;
			File file = new File(htmlFile);
			if(file.exists()) {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			} else {
				htmlFile = "/" + htmlFile;
				br = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(htmlFile), "UTF-8"));
			}	
			StringBuilder sb = new StringBuilder();
			System.out.println("GmHttpServer readHtml:" + htmlFile);
			try (br) {
				String line;
				while((line = br.readLine()) != null) {
					sb.append(line).append("\n");
				}
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	public void initHtml() {
		this.indexHtml = readHtml("index.html");
		this.leftHtml = readHtml("left.html");
		// replaceAll treats its first argument as a regex, and in the replacement text $ and \ are
		// read as group references and escapes.
		this.leftHtml = this.leftHtml.replaceAll("REPLACELEFTHTML", Metas.INSTANCE.getLeftHtml());
		
		this.rightHtml = readHtml("right.html");
		this.rightGmModuleHtml = readHtml("rightGmModule.html");
		
	}
	
	/**
	 * Same as response, but sends the formatted result as HTML.
	 */
	protected void responseHtml(HttpExchange exchange, GmCmdResult result) {
		String resultMsg = this.formatter.format(result);
		try {
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Content-Type", "text/html;charset=UTF-8");
			responseHeaders.set("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(resultMsg.getBytes(Charset.forName("UTF-8")));
		} catch(Throwable t) {
			Trace.error("Http", t);
		}
	}
	
	protected void responseHtml(HttpExchange exchange, String resultMsg) {
		try {
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Content-Type", "text/html;charset=UTF-8");
			responseHeaders.set("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(resultMsg.getBytes(Charset.forName("UTF-8")));
		} catch(Throwable t) {
			Trace.error("Http", t);
		}
	}
	
	private void responseRightHtml(HttpExchange exchange, String path) {
		// Strips "RIGHTHTML" plus the following slash; for example, "RIGHTHTML/role/kick" becomes
		// "role/kick", and that command's right-pane HTML is sent.
		path = path.substring(RIGHTHTML.length() + 1);
		String resultMsg = this.cmdMap.get(path).getRightHtml();
		try {
			Headers responseHeaders = exchange.getResponseHeaders();
			responseHeaders.set("Content-Type", "text/html;charset=UTF-8");
			responseHeaders.set("Access-Control-Allow-Origin", "*");
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(resultMsg.getBytes(Charset.forName("UTF-8")));
		} catch(Throwable t) {
			Trace.error("Http", t);
		}
	}
	
	
}
