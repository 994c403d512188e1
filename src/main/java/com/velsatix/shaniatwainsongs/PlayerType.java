/*
 * Names two player kinds, STREAM and DOWNLOAD, with no behaviour.
 */
package com.velsatix.shaniatwainsongs;

enum PlayerType {
    STREAM, DOWNLOAD
}
