/*
 * Keeps GM admin accounts in two static concurrent maps and exposes them as annotated commands
 * that act on the current GmSession. accountMap holds every account that can log in, and
 * fixedAccountMap holds the subset added through addFixedAccount, so a temporary account is one
 * present only in accountMap. login stores the account and auth level in the session, and the
 * admin-only commands check the account name again. The charset commands change the Telnet console
 * encoding, either globally or for the current session.
 */
package gm.common;

import gm.AuthLevel;
import gm.Gm;
import gm.GmCmdResult;
import gm.GmSession;
import gm.annotation.Cmd;
import gm.annotation.Param;
import gm.server.TelnetServer;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@gm.annotation.Module(comment = "管理员账号管理")
public class Admin {
	
	/**
	 * Accounts registered by addFixedAccount; removeTempAccount refuses to remove these and
	 * showTempAccount filters them out.
	 */
	private static final Map<String, String> fixedAccountMap = new ConcurrentHashMap<>();
	private static final Map<String, String> accountMap = new ConcurrentHashMap<>();
	
	/**
	 * Writes to both maps, so a fixed account can log in, and it overwrites the password of any
	 * temporary account with the same name.
	 */
	public static void addFixedAccount(String account, String pwd) {
		fixedAccountMap.put(account, pwd);
		accountMap.put(account, pwd);
	}
	
	@Cmd(autoTransaction=false,authlevel=AuthLevel.NoAuth,comment = "管理员登陆")
	public Object login(@Param(name = "account", comment = "管理员账号")String account,
			@Param(name = "pwd", comment = "密码")String pwd) {
		
    	// In test mode login is refused before any lookup, and the session's level stays
    	// unchanged.
    	if (Gm.isTest()) {
            return GmCmdResult.error("测试阶段，无需登录");
        }
    	
    	String truePwd = accountMap.get(account);
    	if (truePwd == null) {
    		return GmCmdResult.error("账号不存在...");
    	}
    	
    	if (!truePwd.equals(pwd)) {
    		return GmCmdResult.error("密码错误");
    	}
    	
    	// Only the account named admin gets Admin; any other fixed or temporary account, for
    	// example bob, gets Auth.
    	AuthLevel authLevel = "admin".equals(account) ? AuthLevel.Admin : AuthLevel.Auth;
    	GmSession.current().setAuthLevel(authLevel);
    	GmSession.current().setGmAccount(account);
        return "登陆成功, account = " + GmSession.current().getGmAccount();
	}
	
	@Cmd(autoTransaction=false,authlevel=AuthLevel.Auth,comment = "管理员登出")
	public Object logout() {
		GmSession.current().setAuthLevel(AuthLevel.Inherit);
		GmSession.current().setGmAccount(null);
		return "登出成功, account = " + GmSession.current().getGmAccount();
	}
	
	@Cmd(autoTransaction=false,authlevel=AuthLevel.Auth,comment = "当前登录的账号")
	public Object show() {
		return GmSession.current().getGmAccount();
	}
	
	
	@Cmd(autoTransaction=false,authlevel=AuthLevel.Admin,comment = "添加临时账号")
	public Object addTempAccount(@Param(name = "account", comment = "账号")String account,
			@Param(name = "pwd", comment = "密码")String pwd) {
		// Besides the Admin auth level, the session's account must be exactly admin.
		if (!"admin".equals(GmSession.current().getGmAccount())) {
			return GmCmdResult.error("只有admin有此权限");
		}
		
		if (account.isEmpty() || pwd.isEmpty()) {
			return GmCmdResult.error("账号,密码都不能为空");
		}
		
		// Existing names, fixed ones included, are refused, so a temporary account never replaces
		// a stored password.
		if (accountMap.containsKey(account)) {
			return GmCmdResult.error("账号已存在");
		}
		
		accountMap.put(account, pwd);
		return "账号创建成功, account = " + account;
	}
	
	@Cmd(autoTransaction=false,authlevel=AuthLevel.Admin,comment = "删除临时账号")
	public Object removeTempAccount(@Param(name = "account", comment = "账号")String account) {
		if (!"admin".equals(GmSession.current().getGmAccount())) {
			return GmCmdResult.error("只有admin有此权限");
		}
		// Fixed accounts cannot be removed; an unknown account falls through and still reports
		// success, because remove on a missing key does nothing.
		if (fixedAccountMap.containsKey(account)) {
			return GmCmdResult.error("不是临时账号");
		}
		accountMap.remove(account);
		return "删除成功, account = " + account;
	}
	
	@Cmd(autoTransaction=false, authlevel=AuthLevel.Admin,comment = "查看临时账号")
	public Object showTempAccount() {
		if (!"admin".equals(GmSession.current().getGmAccount())) {
			return GmCmdResult.error("只有admin有此权限");
		}
		Set<String> tempAccounts = new HashSet<>();
		// Temporary accounts are the accountMap keys absent from fixedAccountMap; for example,
		// keys {admin, bob} with fixed {admin} give {bob}.
		accountMap.keySet().forEach(account -> {if (!fixedAccountMap.containsKey(account)) tempAccounts.add(account);});
		return tempAccounts;
	}
	
	@Cmd(autoTransaction=false, authlevel=AuthLevel.Admin,comment = "Set the DEFAULT CHARSET for Telnet console\r\n" 
			+ "设置默认的GM控制台编码方式")
	public Object setGlobalCharset(@Param(name = "charset", comment = "编码方式：如GBK,UTF-8 ...")String charsetName) {
		// Charset.forName throws for an unknown or illegal name, so in that case the global
		// default stays unchanged.
		Charset charset = Charset.forName(charsetName);
		Charset old = TelnetServer.getDefaultCharset();
		TelnetServer.setDefaultCharset(charset);
		
		return old.name() + " --> " + charset.name();
	}
	
	@Cmd(autoTransaction=false,authlevel=AuthLevel.NoAuth,comment = "Set myself CHARSET for Telnet console\r\n" 
			+ "设置自己的GM控制台编码方式")
	public Object setSelfCharset(@Param(name = "charset", comment = "编码方式：如GBK,UTF-8 ...")String charsetName) {
		Charset charset = Charset.forName(charsetName);
		// The value setData returns is taken as the previous session charset and is null when none
		// was set.
		Charset old = (Charset)GmSession.current().setData(GmSession.CHARSET_KEY, charset);
		
		return (old == null ? "" : old.name()) + " --> " + charset.name();
	}
	
	@Cmd(autoTransaction=false,authlevel=AuthLevel.NoAuth,comment = "Show CHARSET\r\n" 
			+ "显示当前的编码方式")
	public Object showCharset() {
		Charset defaultCharset = TelnetServer.getDefaultCharset();
		// A session without its own charset shows - in place of a name.
		Charset selfCharset = (Charset)GmSession.current().getData(GmSession.CHARSET_KEY);
		
		return "Global_Charset = " + defaultCharset.name() + ",    "
			+ "Self_Charset = " + (selfCharset == null ? "-" : selfCharset.name());
	}
}
