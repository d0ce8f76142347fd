/*
 * Holds one eagerly created logger whose FileHandler writes to tilemaper_error.log. Because append
 * is false, each launch starts the file empty. If the file can't be opened, the error still goes
 * to the logger's default handlers and is printed.
 */
package com.ellaro.tilemaper;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TileMaperLogger {
    private static TileMaperLogger tilemaperLogger = new TileMaperLogger();
    private Logger logger;
    private boolean append;

    public static TileMaperLogger getInstance(){
        return tilemaperLogger;
    }

    private TileMaperLogger(){
        this.logger = Logger.getLogger(TileMaperLogger.class.getName());
        this.append = false;

        try {
            // Opening the handler with append false replaces any earlier log from a previous run.
            FileHandler fileHandler = new FileHandler("tilemaper_error.log", this.append);
            this.logger.addHandler(fileHandler);

        } catch (IOException e) {
            insertToLog(Level.SEVERE, "Can not access error log file...", e);
            e.printStackTrace();
        }
    }

    protected void insertToLog(Level level, String message, Exception e){
        this.logger.log(level, message, e);
    }
}
