/*
 * Sets up log4j to write messages to a file and forwards text at debug level to one shared logger.
 */
package com.evvemex.util;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Log4j 日志类
 */
public class Log4jHelper {
    private final static Logger logger = Logger.getLogger(LogHelper.class);

    public static void initLog4j(String logsPath){
        try {
            PatternLayout layout = new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1}:%L - %m%n");
            // The false flag makes each initialisation start the file empty instead of appending
            // to it.
            FileAppender appender = new FileAppender(layout, logsPath, false);
            logger.setLevel(Level.DEBUG);
            //将文件输出添加到根日志记录器
            BasicConfigurator.configure(appender);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 记录日志
     * @param logs
     */
    public static void  log(String logs){
        logger.debug(logs);
    }
}
