/*
 * Starts the GM service. main reads a JSON config, registers fixed admin accounts, applies each
 * remaining "gm" key by calling the launcher's matching setter by reflection, then starts Xdb and
 * the launcher. The fluent setters only store values in fields, and checkNotStart makes them
 * refuse changes once start has run. start copies the script paths and test flag into Gm,
 * registers the built-in and package-scanned @Module classes into Metas, and opens a telnet,
 * customer-service or HTTP endpoint for each port set above zero. Each socket port gets its own
 * AcceptThread, which hands accepted clients to a server object.
 */
package gm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gm.common.Admin;
import gm.common.Script;
import gm.common.Xdb;
import gm.server.CustomServiceServer;
import gm.server.GmHttpServer;
import gm.server.TelnetServer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import xdb.Trace;
import xdb.XdbConf;

import xio.Protocol;

/**
 * GM模块启动初始化。
 */
public class GmLauncher {

	/**
	 * Ports left at zero, the default, keep the matching endpoint closed, since start only opens
	 * ports greater than zero.
	 */
	private boolean isTest;
	private int gmport;
	private int csport;
	private int httpport;
	private ExecutorService httpExecutor;
	private String httpContext;
	private String autoScanGmPackage;
	private String protocolPackagePrefixName;
	private Predicate<String> showProtocolPredicate;
	private Predicate<Protocol> protocolLogPredicate;
	/**
	 * Set once by start through compareAndSet; the setters read it through checkNotStart.
	 */
	private AtomicBoolean started = new AtomicBoolean(false);

	/**
	 * Defaults that start copies into Gm; the script setters below replace them, and a change only
	 * takes effect if made before start.
	 */
	private String scriptReloadPath = "reload";
	private String scriptRunPath = "script";
	private String scriptCodePath = "script";
	private String scriptCompileClassPath = "gsd.jar";

	/**
	 * args[0] is the config file: the XdbConf settings at its top level, and a "gm" object whose
	 * keys name the launcher's setters, beside "accounts" (account to password).
	 */
	public static void main(String []args) throws Exception{
		JsonObject jo = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
		XdbConf xdbConf = new XdbConf();
		xdbConf.parse(jo);
		JsonObject gmConf = jo.getAsJsonObject("gm");
		// Removed from gmConf before the setter loop, so "accounts" is never looked up as a setter
		// name and does not raise the unknown-setting error.
		JsonElement accounts = gmConf.remove("accounts");
		if (accounts != null) {
			for (Map.Entry<String, JsonElement> e : accounts.getAsJsonObject().entrySet()) {
				Admin.addFixedAccount(e.getKey(), e.getValue().getAsString());
			}
		}
		GmLauncher launcher = new GmLauncher();
		for (String name : gmConf.keySet()) {
			Method setter = null;
			// Takes the first public method whose name equals the key and that has one parameter,
			// so "gmport" maps to gmport(int); keys such as "start" (no parameters) or "optional"
			// (two) match nothing and throw.
			for (Method m : GmLauncher.class.getMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == 1) {
					setter = m;
					break;
				}
			}
			if (setter == null) {
				throw new IllegalArgumentException("unknown gm setting " + name);
			}
			Class<?> type = setter.getParameterTypes()[0];
			// Each value is read as a JSON string and converted by Utils.convert to the setter's
			// parameter type before the call.
			setter.invoke(launcher, Utils.convert(gmConf.get(name).getAsString(), type));
		}
		xdb.Xdb.getInstance().start(xdbConf);
		launcher.start();
		// Keeps the main thread in this call for 30 minutes after start returns.
		TimeUnit.MINUTES.sleep(30);
	}

	private void checkNotStart(){
		if (started.get()) {
			throw new IllegalStateException("Gm has started...");
		}
	}

	/**
	 * 是否为测试环境
	 */
	public GmLauncher test(boolean isTest){
		checkNotStart();
		this.isTest = isTest;
		return this;
	}

	/**
	 * gm telnet端口
	 */
	public GmLauncher gmport(int gmport){
		checkNotStart();
		this.gmport = gmport;
		return this;
	}
	
	/**
	 * csi port
	 */
	public GmLauncher csport(int csport){
		checkNotStart();
		this.csport = csport;
		return this;
	}

	/**
	 * gm http 端口
	 */
	public GmLauncher httpport(int httpport){
		checkNotStart();
		this.httpport = httpport;
		return this;
	}

	public GmLauncher httpExecutor(ExecutorService executor){
		checkNotStart();
		this.httpExecutor = executor;
		return this;
	}
	public GmLauncher httpContext(String httpContext){
		checkNotStart();
		this.httpContext = httpContext;
		return this;
	}

	/**
	 * 自动扫描打有{@link gm.annotation.Module}的类。
	 * @param autoScanGmPackage 支持包类型：
	 *            gm.gmxxx : 仅扫描指定包
	 *            gm.gmxxx.* : 扫描指定包及其子包
	 */
	public GmLauncher autoScanGmPackage(String autoScanGmPackage){
		checkNotStart();
		this.autoScanGmPackage = autoScanGmPackage;
		return this;
	}
	
	public GmLauncher registerModule(Class<?> clazz) {
		Metas.INSTANCE.registerModule(clazz);
		return this;
	}

	/**
	 * 协议包名前缀
	 */
	public GmLauncher protocolPackagePrefixName(String protocolPackagePrefixName){
		checkNotStart();
		this.protocolPackagePrefixName = protocolPackagePrefixName;
		return this;
	}

	/**
	 * 协议显示过滤
	 */
	public GmLauncher showProtocolPredicate(Predicate<String> showProtocolPredicate){
		checkNotStart();
		this.showProtocolPredicate = showProtocolPredicate;
		return this;
	}

	/**
	 * 协议日志：记录。
	 */
	public GmLauncher protocolLogPredicate(Predicate<Protocol> protocolLogPredicate){
		checkNotStart();
		this.protocolLogPredicate = protocolLogPredicate;
		return this;
	}

	/**
	 * 条件成立时对自身执行配置。
	 */
	public <T> GmLauncher optional(BooleanSupplier condition, Consumer<GmLauncher> selfConsumer){
		if (condition.getAsBoolean()){
			selfConsumer.accept(this);
		}
		return this;
	}

	public GmLauncher scriptReloadPath(String scriptReloadPath){
		this.scriptReloadPath = scriptReloadPath;
		return this;
	}

	public GmLauncher scriptRunPath(String scriptRunPath){
		this.scriptRunPath = scriptRunPath;
		return this;
	}

	public GmLauncher scriptCodePath(String scriptCodePath){
		this.scriptCodePath = scriptCodePath;
		return this;
	}
	public GmLauncher compileClassPath(String path){
		this.scriptCompileClassPath = path;
		return this;
	}

	public void start() throws IOException {
		// Only the first call wins the compareAndSet and any later call throws; from then on every
		// setter that calls checkNotStart throws too.
		if (!started.compareAndSet(false, true)) {
			throw new IllegalStateException();
		}

		Gm.setTest(isTest);

		Gm.setScriptReloadPath(scriptReloadPath);
		Gm.setScriptRunPath(scriptRunPath);
		Gm.setScriptCodePath(scriptCodePath);
		Gm.setComplileClassPath(scriptCompileClassPath);

		//注册gm框架模块
		registerModule(gm.common.Meta.class);
		// Built-in modules are registered before the scanned ones, and Metas keeps registration
		// order, which is the order modules appear in listings and the HTML menu.
		registerModule(Script.class);
		registerModule(Xdb.class);
		registerModule(Admin.class);


		if (null != autoScanGmPackage && !autoScanGmPackage.isEmpty()) {
			boolean recursive = false;
			String gmpackage = autoScanGmPackage;
			// A trailing ".*" turns on recursive scanning: "gm.gmxxx.*" becomes package "gm.gmxxx"
			// with recursive true, while "gm.gmxxx" scans only that package.
			if (gmpackage.endsWith(".*")) {
				recursive = true;
				gmpackage = gmpackage.substring(0, gmpackage.length() - ".*".length());
			}
			Set<Class<?>> classSet = PackageScanner.scan(gmpackage, recursive);
			// Classes without @Module are skipped, because Metas cannot derive a module name
			// without that annotation and would throw.
			for (Class<?> clazz : classSet) {
				gm.annotation.Module module = clazz.getAnnotation(gm.annotation.Module.class);
				if (module != null) {
					registerModule(clazz);
				}
			}
		}

		if (gmport > 0){
			// The port is bound here on the calling thread, so a bind failure makes start throw an
			// IOException after the module registrations above have already happened.
			AcceptThread.startWithPort(gmport, clientSocket -> new TelnetServer(clientSocket).start());
		}

		if (csport > 0) {
			AcceptThread.startWithPort(csport, clientSocket -> new CustomServiceServer(clientSocket).start());
		}

		if (httpport > 0){
			// The command predicate passed here returns true for every command.
			new GmHttpServer(null, httpport, httpContext, cmd -> true).start(httpExecutor);
		}
	}


	/**
	 * One thread per listening port accepts connections forever. The acceptor runs on this same
	 * thread, so the next accept waits until the acceptor returns.
	 */
	public static class AcceptThread extends ThreadHelper {
		private final ServerSocket ss;
		private final Consumer<Socket> acceptor;

		private AcceptThread(ServerSocket ss, Consumer<Socket> acceptor) {
			super("GmAcceptor");
			this.ss = Objects.requireNonNull(ss);
			this.acceptor = acceptor;
		}

		public static void startWithPort(int port, Consumer<Socket> acceptor) throws IOException {
			ServerSocket ss = new ServerSocket();
			try {
				ss.bind(new InetSocketAddress(port));
			} catch (IOException e) {
				// The unbound socket is closed before rethrowing; on success the new thread owns
				// it and closes it when its loop ends.
				ss.close();
				throw e;
			}

			new AcceptThread(ss, acceptor).start();
		}

		@Override
		public void run() {
			try {
				//noinspection InfiniteLoopStatement
				while (true) {
					Socket s = ss.accept();
					// A client whose handling fails is closed, and the loop goes on accepting others.
					try {
						acceptor.accept(s);
					} catch (Throwable t) {
						Trace.error("Gm Acceptor client error", t);
						s.close();
					}
				}
			} catch (Throwable t) {
				// Reached when accept itself fails rather than a client; the loop is over, the
				// socket is closed below and this port takes no more clients.
				Trace.error("Gm Acceptor error", t);
			}

			try {
				ss.close();
			} catch (Exception e) {
				Trace.error("Gm Acceptor close", e);
			}
		}
	}


}
