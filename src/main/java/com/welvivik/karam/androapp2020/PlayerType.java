/*
 * Lists how the player reaches its tracks; streaming is the only way.
 */
package com.welvivik.karam.androapp2020;

/** How the player reaches its tracks. */
enum PlayerType {
    STREAM
}
