/*
 * Resolves a dotted parameter name against the context. A bare name is read from the "request"
 * object. A "scope.name" form reads from the context value named by the scope, and an optional
 * third part acts as a fallback.
 */
package cn.veldetro.report.ds.impl;

import cn.veldetro.report.Context;
import cn.veldetro.report.DataSourceManager;
import cn.veldetro.report.Parameter;
import cn.veldetro.report.web.IContextValue;
import cn.veldetro.report.web.ReportRequest;

/**
 * 获取操作者session中的属性值
 */
public class SessionParameter extends Parameter{

	public SessionParameter(DataSourceManager dsManager,Context context){
		super(dsManager, context);
	}
	@Override
	public Object getValue(String arg) {
		String[] args = arg.split("\\.");
		if(args.length==1){
			Object v = this.context.getValue("request");
			// arg= "request"
			if(v instanceof ReportRequest && v!=null){
				ReportRequest request = (ReportRequest)v;
				return request.get(arg);
			}
			return null;
			
		}else{
			// arg= "session.attribute-name"
			IContextValue v = this.context.getValue(args[0]);
			// Three parts act as scope.name.default, e.g. "session.user.guest" yields the string
			// "guest" when user is null in the session value.
			if(args.length==3){
				return v.get(args[1])==null?args[2]:v.get(args[1]);
			}else{
				return v.get(args[1]);
			}
		}
	}
}
