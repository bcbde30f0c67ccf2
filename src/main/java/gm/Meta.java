/*
 * Holds reflection metadata for registered GM commands. A Module wraps an @Module class and
 * collects the Cmd entries built from its @Cmd methods; each Cmd keeps its Param entries in
 * declaration order, together with the instance and Method used to call it. Metas creates and
 * links these objects during registration. The two HTML builders render one menu entry per module
 * and one form per command for the HTTP console.
 */
package gm;

import gm.server.GmHttpServer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Meta {

	public static class Param {
		private final gm.annotation.Param annotation;
		private final String name;
		private final Class<?> type;

		public Param(gm.annotation.Param annotation, String name, Class<?> type) {
			this.annotation = annotation;
			// An empty annotation name falls back to the reflected parameter name, which is
			// "arg0", "arg1" and so on unless the classes were compiled with parameter names kept.
			this.name = Metas.getName(annotation.name(), name);
			this.type = type;
		}

		public boolean isArray() {
			return type.isArray();
		}

		public gm.annotation.Param getAnnotation() {
			return annotation;
		}

		public String getName() {
			return name;
		}

		public String getComment(){
			return annotation.comment();
		}

		public Class<?> getType() {
			return type;
		}
	}

	public static class Cmd {
		private final Module module;
		private final gm.annotation.Cmd annotation;
		private final String fullName;
		private final String name;
		private final List<Param> params = new ArrayList<>();
		private final Object obj;
		private final Method method;

		public Cmd(Module module, gm.annotation.Cmd annotation, Object obj, Method method) {
			this.module = module;
			this.annotation = annotation;
			// An empty annotation name falls back to the lower-cased method name, so method
			// addMoney in module "role" gets name "addmoney" and full name "role.addmoney".
			String name = Metas.getName(annotation.name(), method.getName().toLowerCase());
			this.fullName = module.getName() + "." + name;
			this.name = name;
			this.obj = obj;
			this.method = method;
		}

		public void addParam(Param param) {
			params.add(param);
		}

		public Module getModule() {
			return module;
		}

		public gm.annotation.Cmd getAnnotation() {
			return annotation;
		}

		public String getFullName() {
			return fullName;
		}

		public String getName() {
			return name;
		}

		public boolean isAutoTransaction() {
			return annotation.autoTransaction();
		}

		public AuthLevel getAuthLevel() {
			// Inherit defers to the module annotation's level; any other command level overrides
			// it.
			return annotation.authlevel() == AuthLevel.Inherit ?
					module.annotation.authlevel() : annotation.authlevel();
		}

		public String getComment(){
			return annotation.comment();
		}

		public List<Param> getParams() {
			return params;
		}

		public Object getObj() {
			return obj;
		}

		public Method getMethod() {
			return method;
		}

		/**
		 * Returns false when role login applies and a parameter is also named "roleid", because
		 * the form already adds its own roleid field. Role login applies when the module sets
		 * isrolelogin and the command does not set disablerolelogin.
		 */
		private boolean verifyParam(){
			boolean isrolelogin = module.annotation.isrolelogin();
			if (annotation.disablerolelogin()){
				isrolelogin = false;
			}
			if (!isrolelogin){
				return true;
			}
			for (Param param : params){
				if (param.getName().equals("roleid")){
					return false;
				}
			}
			return true;
		}

		public String getRightHtml(){
			boolean isrolelogin = module.annotation.isrolelogin();
			if (annotation.disablerolelogin()){
				isrolelogin = false;
			}
			StringBuilder sb = new StringBuilder();
			if (!annotation.name().isEmpty()){
				sb.append("<h3>").append(annotation.name()).append("</h3>").append("\n");
			}
			if (!annotation.comment().isEmpty()){
				sb.append("<h5>").append(annotation.comment()).append("</h5>").append("\n");
			}
			if (!verifyParam()){
				sb.append("警告：roleid定义重复！<br/>GmSession.current().getRoleid()已经使用了roleid<br/>请修改@Cmd Param的定义。<br/>");
			}
			// The form posts to /gm/<module>/<command>, for example /gm/role/addmoney.
			sb.append("<form id=\"myForm\" action=\"" + "/gm/" +module.getName()+"/"+ name+"\"")
					.append(" method=\"post\" name=\"" +name+ "\">").append("\n");
			sb.append("<p class=\"text\">\n");
			if (isrolelogin){
				sb.append("<strong> roleid: </strong>").append("<input type=\"text\" value=\"\" name=\"roleid\">")
						.append("<span>(comment:角色ID)</span>").append("<br/>\n");
			}
			for (Param param : params){
				sb.append("<strong>").append(param.getName()).append(":").append("</strong>\n");

				String combobox = param.annotation.combobox();
				if (combobox.isEmpty()){
					sb.append("<input type=\"text\" value=\"\" name=\"" +param.getName()+ "\">").append(" ");
					if (!param.annotation.comment().isEmpty()){
						sb.append("<span>(comment:"+param.annotation.comment()+")</span>");
					}
				}
				else {
					//combobox格式："显示名,值;显示名,值"
					sb.append("<select  id=\"" +param.getName()+ "\" name=\"" +param.getName()+ "\" onchange=\"document.getElementById('"+param.getName()+"').value=this.value\">").append("\n");
					String[] kvs = combobox.split(";");
					for (String kv : kvs){
						// Each entry needs a comma: "Gold,1;Silver,2" gives option value 1
						// labelled Gold and value 2 labelled Silver, while an entry without a
						// comma throws ArrayIndexOutOfBoundsException here.
						String[] s = kv.split(",");
						sb.append("<option value=\"" + s[1].trim() + "\">" + s[0].trim() + "</option>").append("\n");
					}
					sb.append("</select>");
					if (!param.annotation.comment().isEmpty()){
						sb.append("<span>(comment:"+param.annotation.comment()+")</span>");
					}
				}
				sb.append("<br/>\n");
			}

			sb.append("</p>");
			// The built fragment replaces the BODYBODY marker in the page template taken from
			// GmHttpServer.
			return GmHttpServer.getRightGmModuleHtml().replace("BODYBODY", sb.toString());
		}
	}

	public static class Module {
		private final Class<?> type;
		private final gm.annotation.Module annotation;
		private final String name;
		private final List<Cmd> cmds = new ArrayList<>();

		public Module(Class<?> type) {
			this.type = type;
			// The class must carry @Module: Metas.getModuleName throws a NullPointerException
			// otherwise, and getAuthLevel and getComment read this annotation.
			this.annotation = type.getAnnotation(gm.annotation.Module.class);
			this.name = Metas.getModuleName(type);
		}

		public void addCmd(Cmd cmd) {
			cmds.add(cmd);
		}

		public Class<?> getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		public AuthLevel getAuthLevel() {
			return annotation.authlevel();
		}

		public String getComment(){
			return annotation.comment();
		}

		public List<Cmd> getCmds() {
			return cmds;
		}

		/**
		 * i gives each module a distinct checkbox id, such as folder0 or folder1, which its label
		 * points at.
		 */
		public String getLeftHtml(int i) {
			StringBuilder sb = new StringBuilder();
			sb.append("     <li>").append("\n");
			String title = annotation.name();
			if (title.isEmpty()){
				title = annotation.comment();
			}
			sb.append("         <label for=\"folder"+i+"\">")
					.append(title)
					.append("</label> <input type=\"checkbox\"  id=\"folder"+i+"\"/>")
					.append("\n");
			sb.append("             <ol>").append("\n");

			// The TreeMap sorts commands by name for the menu; two commands with the same name
			// leave only the later one listed.
			Map<String,Meta.Cmd> sortedCmds = new TreeMap<>();
			for (Meta.Cmd cmd : cmds){
				sortedCmds.put(cmd.getName(), cmd);
			}
			for (Cmd cmd : sortedCmds.values()){
				String cmdtitle = cmd.getAnnotation().name();
				if (cmdtitle.isEmpty()){
					cmdtitle = cmd.getAnnotation().comment();
				}
				// Each link begins with the literal RIGHTHTML segment followed by module and
				// command name; nothing in this method replaces that segment.
				sb.append("             <li class=\"file\"><a href=\"")
						.append("RIGHTHTML").append("/").append(name).append("/").append(cmd.getName())
						.append("\" target=\"right\">").append(cmdtitle).append("</a></li>")
						.append("\n");
			}

			sb.append("             </ol>").append("\n");
			sb.append("     </li>").append("\n");
			return sb.toString();
		}
	}
}
