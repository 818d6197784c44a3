package app.log;

/**
 * 日志工具类：与 LogUtil 为同一日志器，调用方以 Logger 名称引用
 */
public class Logger extends LogUtil {
}
