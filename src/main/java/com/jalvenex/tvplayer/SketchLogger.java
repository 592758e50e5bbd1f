package com.jalvenex.tvplayer;

/**
 * Hafif loglama yer tutucusu; broadcastLog(String msg) çağrılarını karşılar.
 */
public class SketchLogger {

    // Basit dahili bayrak
    private static boolean isLogging = false;

    /**
     * Log sistemini aç. (Bir kez çağrılmalı; tekrar çağrı hata fırlatır)
     */
    public static void startLogging() {
        // The flag is a plain static without synchronization, so this guard only holds for calls
        // made on a single thread.
        if (isLogging) {
            throw new IllegalStateException("Logger already running");
        }
        isLogging = true;
    }

    /**
     * Log sistemini kapat.
     */
    public static void stopLogging() {
        isLogging = false;
    }

    /**
     * Log mesajı gönder; şu an hiçbir şey yapmaz.
     */
    public static void broadcastLog(String msg) {
    }
}
