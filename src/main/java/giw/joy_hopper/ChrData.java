/*
 * Mutable state of one character slot: a live flag, position, upward power and sideways speed.
 */
package giw.joy_hopper;

class ChrData {
    char state = 0;
    float x;
    float y;
    float pow;
    float velocityX;
}
