package com.example.quest3s.saf;

/**
 * Заглушка R-класса.
 */
public final class R {
    private R() {}
}
