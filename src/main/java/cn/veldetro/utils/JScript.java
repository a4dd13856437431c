/*
 * Runs report JavaScript on Nashorn engines. Each instance evaluates its script once, at
 * construction, into its own engine, so the functions the script defines can later be called by
 * name through invoke. The static eval methods run one-off expressions on one engine that every
 * caller shares, and the class lock lets only one call use it at a time. A script or file that
 * cannot be read or evaluated makes the constructor throw an unchecked RuntimeException.
 */
package cn.veldetro.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

/**
 * 报表脚本，使用Nashorn JavaScript引擎
 */
public class JScript {
	private static final ScriptEngineManager manager = new ScriptEngineManager();
	/** 表达式求值共用的引擎 */
	private static final ScriptEngine shared = manager.getEngineByName("nashorn");
	/** 报表脚本自己的引擎，保存脚本中定义的函数 */
	private final ScriptEngine engine = manager.getEngineByName("nashorn");

	/**
	 * @param source 脚本内容，isFile为true时为脚本文件路径
	 */
	public JScript(String source, boolean isFile) {
		try {
			// When isFile is true the whole file is read as text first and then evaluated. Either
			// failure is wrapped in RuntimeException, so no instance is constructed from a script
			// that failed.
			engine.eval(isFile ? Files.readString(Paths.get(source)) : source);
		} catch (ScriptException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 调用脚本中定义的函数，函数不存在时抛出NoSuchMethodException
	 */
	public Object invoke(String name, Object... args) throws ScriptException, NoSuchMethodException {
		return ((Invocable) engine).invokeFunction(name, args);
	}

	public static synchronized Object eval(String expression) throws ScriptException {
		return shared.eval(expression);
	}

	/**
	 * The map becomes the engine scope for this call only, so its names are visible to the
	 * expression without being set on the shared engine itself.
	 */
	public static synchronized Object eval(String expression, Map<String, Object> bindings) throws ScriptException {
		return shared.eval(expression, new SimpleBindings(bindings));
	}
}
