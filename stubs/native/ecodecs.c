/*
 * Stand-in for the device library libecodecs (codecs used by the screen capture on the device).
 * The app only loads it before libescreenst, so it holds nothing.
 */
int ecodecs_stand_in;
