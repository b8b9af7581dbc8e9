/*
 * Counts characters in the second and fourth comma-separated fields of the input file that are
 * absent from the IPA feature database parsed from encodings/IPAFeatures, and prints each with its
 * count.
 */
package goblin.ipa;

import java.io.File;
import java.io.FileNotFoundException;

import nuts.io.IO;
import nuts.util.Counter;

public class ViewUnkChars {
 public static void main(String[] args) throws ParseException, FileNotFoundException {
   File file = new File("encodings/IPAFeatures");
   IpaParser parser = new IpaParser(file);
   parser.parse();
   Counter<Character> unk = new Counter<>();
   for (String line: IO.i(args[0])){
     // Lines with fewer than four fields are skipped.
     if (line.split(",").length >= 4) {
       for (char c : line.split(",")[1].toCharArray()) {
         if (!parser.db.characters().contains(c)) unk.incrementCount(c,1);
       } 
       for (char c : line.split(",")[3].toCharArray()) {
         if (!parser.db.characters().contains(c)) unk.incrementCount(c,1);
       }
     }
   }
   
   for (char c : unk) {
     IO.so(c+"\t"+unk.getCount(c));
   }
 }
}
