/*
 * Holds a temperature, an estimate and a data size as integers.
 */
package models

class CookingAlgoResult {
    var temperature = 0
    var estimate = 0
    var dataSize = 0
}
