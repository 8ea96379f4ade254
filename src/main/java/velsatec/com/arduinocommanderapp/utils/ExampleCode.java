/*
 * Holds the text of an Arduino sketch as one Java string, ready to be shown or copied. The sketch
 * receives single characters over a SoftwareSerial link and switches digital pins on or off
 * according to which character arrived.
 */
package velsatec.com.arduinocommanderapp.utils;

/**
 * Arduino code example for programming the Arduino module.
 **/
public class ExampleCode {
    /**
     * The sketch opens SoftwareSerial with receive pin 10 and transmit pin 9 at 9600 baud, and
     * makes every pin from 0 to 13 an output except 9 and 10, so the serial pins are never driven.
     * In loop, each byte that arrives is checked: '0' to '8' set pins 0 to 8 HIGH, and 'a', 'b'
     * and 'c' set pins 11, 12 and 13 HIGH. '-' drives all output pins LOW, and '+' drives them all
     * HIGH. No single-pin command sets a pin LOW, so a pin stays HIGH until '-' arrives. Any other
     * byte, for example 13, matches no branch and changes nothing. Each line ends in trailing
     * spaces and a newline, so the text keeps its layout when it is displayed.
     */
    public static final String ARDUINO_CODE =
            "#include <SoftwareSerial.h>        \n" +
                    " SoftwareSerial  bt_module(10,9);         \n" +
                    "\n" +
                    " void setup() {         \n" +
                    "       bt_module.begin(9600);         \n" +
                    "       for(int i = 0; i < 14; i++) {         \n" +
                    "             if (i == 9 || i == 10) {         \n" +
                    "                 continue;         \n" +
                    "              }         \n" +
                    "              pinMode(i,OUTPUT);         \n" +
                    "        }         \n" +
                    "  }         \n" +
                    "\n" +
                    " void loop() {         \n" +
                    "        if (bt_module.available()) {         \n" +
                    "             char ch = bt_module.read();         \n" +
                    "         \n" +
                    "             if (ch == '0') {         \n" +
                    "               digitalWrite(0 ,HIGH);         \n" +
                    "             }         \n" +
                    "             if (ch == '1') {         \n" +
                    "               digitalWrite(1 ,HIGH);         \n" +
                    "             }         \n" +
                    "             if (ch == '2') {         \n" +
                    "               digitalWrite(2 ,HIGH);         \n" +
                    "             }         \n" +
                    "             if (ch == '3') {         \n" +
                    "               digitalWrite(3 ,HIGH);         \n" +
                    "             }         \n" +
                    "             if (ch == '4') {         \n" +
                    "               digitalWrite(4 ,HIGH);         \n" +
                    "             }         \n" +
                    "             if (ch == '5') {         \n" +
                    "               digitalWrite(5 ,HIGH);         \n" +
                    "             }         \n" +
                    "             if (ch == '6') {         \n" +
                    "               digitalWrite(6 ,HIGH);         \n" +
                    "             }         \n" +
                    "             if (ch == '7') {         \n" +
                    "               digitalWrite(7 ,HIGH);         \n" +
                    "             }         \n" +
                    "             if (ch == '8') {         \n" +
                    "               digitalWrite(8 ,HIGH);         \n" +
                    "             }         \n" +
                    "             if (ch == 'a') {         \n" +
                    "               digitalWrite(11 ,HIGH);         \n" +
                    "             }         \n" +
                    "             if (ch == 'b') {         \n" +
                    "               digitalWrite(12 ,HIGH);         \n" +
                    "             }         \n" +
                    "             if (ch == 'c') {         \n" +
                    "               digitalWrite(13 ,HIGH);         \n" +
                    "             }         \n" +
                    "             setOutputsToLow(ch);         \n" +
                    "             setOutputsToHigh(ch);         \n" +
                    "        }         \n" +
                    "            \n" +
                    "  }         \n" +
                    "\n" +
                    "   void setOutputsToLow(char ch) {                 \n" +
                    "       if (ch == '-') {         \n" +
                    "          for (int i = 0; i < 14; i++) {         \n" +
                    "             if (i == 9 || i == 10) {         \n" +
                    "               continue;         \n" +
                    "             }         \n" +
                    "             digitalWrite(i ,LOW);         \n" +
                    "          }         \n" +
                    "       }         \n" +
                    "   }         \n" +
                    "\n" +
                    "   void setOutputsToHigh(char ch) {                 \n" +
                    "       if (ch == '+') {         \n" +
                    "          for (int i = 0; i < 14; i++) {         \n" +
                    "             if (i == 9 || i == 10) {         \n" +
                    "               continue;         \n" +
                    "             }         \n" +
                    "             digitalWrite(i ,HIGH);         \n" +
                    "          }         \n" +
                    "       }         \n" +
                    "   }";
}
