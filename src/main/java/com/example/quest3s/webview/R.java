package com.example.quest3s.webview;

/**
 * Заглушка R-класса.
 */
public final class R {
	private R() {}
}
