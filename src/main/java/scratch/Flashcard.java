/*
 * Runs a command-line flash-card drill. main turns the arguments into a set of field indices, and
 * Quiz loads cards through FlashCardParser, builds one Question per card and chosen field, then
 * asks random questions until each is answered correctly or the user exits. FlashCardParser first
 * rewrites hexadecimal character references and ampersands in the raw file text, then feeds the
 * result to a SAX reader that fills Card objects from card, a1, a2, a3 and a4 elements. Each step
 * of a session is appended, with a timestamp, to a log file that the Quiz opens when built and
 * that stop closes.
 */
package scratch;

import fig.basic.IOUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import nuts.io.IO;
import nuts.lang.StringUtils;
import nuts.tui.Utils;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class Flashcard {
  public static void main(String[] args) throws Exception {
    // Without a card file there is nothing to load, so only the usage text is printed.
    if (args.length == 0) {
      System.err.println("<card_file> [(<H>|<P>|<E>)]+\n" +
          " \t<H> is for prompting Hanzi, <P> for Pinyin, <E>, English\n" +
          " \tFlash cards loaded from : "+installPath+"<card_file>\n" +
          "\tLearning log stored in  : "+logPath);
      return;
    }
    // Every argument after the card file is read as a field letter; an empty tail list selects all
    // three fields.
    Quiz quiz = new Quiz(args[0], parseQuizFields(Arrays.asList(args).subList(1, args.length)));
    quiz.quizLoop();
  }
    
  private static String installPath = "/Users/someuser/Documents/chinese/flashCards/";
  private static String logPath = installPath+"log/";
  private static Random rand = new Random();
  /**
   * Only the exact strings "H", "E" and "P" count, and unknown or repeated letters are ignored. If
   * none match, all three fields are quizzed, so the deck is never built from an empty field set;
   * the arguments "P", "x" give {PINYIN}.
   */
  public static Set<Integer> parseQuizFields(List<String> converted) {
    Set<Integer> result = new HashSet<Integer>();
    if (converted.contains("H")) { result.add(HANZI); }
    if (converted.contains("E")) { result.add(ENGLISH); }
    if (converted.contains("P")) { result.add(PINYIN); }
    if (result.size() == 0) {
      result.addAll(Arrays.asList(new Integer[]{HANZI, ENGLISH, PINYIN}));
    }
    return result;
  }
  public static class Quiz {
    public Quiz(String cardsFile, Set<Integer> fields) throws Exception {
      FlashCardParser fcp     = new FlashCardParser();
      List<Card> cards        = fcp.parse(installPath+cardsFile);
      // The log file is named by the current time in milliseconds, so each session writes a new
      // file.
      this.logFile   =IOUtils.openOut(logPath+System.currentTimeMillis());
      currentDeck             = Flashcard.generateQuestions(cards, fields);
      // Must come after the log is opened, because logCommit writes to logFile.
      initStats(cardsFile);
    }
    private void initStats(String file) {
      logCommit("QUIZ STARTED "+installPath+file);
    }
    public void quizLoop() throws IOException {
      // A question leaves the deck only through success, so missed questions keep coming back at
      // random until all are answered or the user types x.
      while (currentDeck.size() > 0) {
        int randomIndex = rand.nextInt(currentDeck.size());
        Question q = currentDeck.get(randomIndex);
        logCommit("ASKING "+q);
        IO.so("Question   : "+q+"\n");
        String cmd = Utils.prompt("press enter to continue ");
        System.out.println("\n\n\n");
        // The answer shows the whole card, with its id and all three fields, not only the field
        // that was asked.
        printAnswer(randomIndex);
        logCommit("ANSWER PRINTED");
        cmd = Utils.prompt("[y']es/e[x]it/fail ");
        // Only "y" or "'" counts as correct and only "x" exits; any other reply, including an
        // empty line, is a failure and the question stays in the deck.
        if (cmd.equals("y") || cmd.equals("'")) { success(randomIndex); }
        else if (cmd.equals("x")) { stop(); return; }
        else { failure(randomIndex); }
      } 
      stop();
    } 
    /**
     * Closes the log, so no logCommit may follow it; quizLoop returns right after each call.
     */
    private void stop() {
      logCommit("EXIT");
      logFile.close();
    }
    private void failure(int index) throws IOException {
      logCommit("FAILURE");
      IO.so("\n\n\n");
    }
    private void success(int index) throws IOException {
      logCommit("SUCCESS");
      IO.so("\n\n\n");
      // Removing by the index drawn in quizLoop works because the deck is not changed between the
      // draw and this call.
      currentDeck.remove(index);
      IO.so("Good job!---" + currentDeck.size() + " left\n");
    }
    private void printAnswer(int index) throws IOException {
      Question q = currentDeck.get(index);
      IO.so("Answer was: "+q.card.toString()+"\n");
    }


    private List<Question> currentDeck;
    private PrintWriter logFile;

    /**
     * Flushing after each line keeps the log complete even if the program is killed mid-quiz.
     */
    private void logCommit(String line) {
      logFile.append(System.currentTimeMillis()+"\t"+line+"\n");
      logFile.flush();
    }
  }
  /**
   * Pairs a card with the field shown as the prompt; toString yields that field's text.
   */
  public static class Question {
    public Question(Card card, int field) {
      this.card=card; this.field=field;
    }
    public String toString() { return card.contents[field]; }
    private final Card card; 
    private final int field;
  }
  /**
   * Builds cards times fields questions, grouped by card; 10 cards with fields {HANZI, PINYIN}
   * give 20 questions.
   */
  public static List<Question> generateQuestions(List<Card> cards, Set<Integer> fields) {
    List<Question> result = new ArrayList<Question>();
    for (Card card : cards) { 
      for (int i : fields) { 
      result.add(new Question(card, i));
      }
    }
    return result;
  }
  public static final int HANZI = 0, PINYIN = 1, ENGLISH = 2;
  public static class Card {
    /**
     * Fields start empty rather than null because the parser appends text chunks to them with +=.
     */
    public Card() { 
      for (int i = 0; i < 3; ++i) {
        contents[i] = "";
      }
    }
    public String toString() {
      String result = "";
      for (int i = 0; i <3; ++i) { result += contents[i] + "\t"; }
      return id + "\t" +result;
    }
    /**
     * Stays -1 when a card has no a1 element.
     */
    private int id     = -1;
    private String[] contents   = new String[3];
  }
  public static class FlashCardParser extends DefaultHandler {
    // Start Element
    public void startElement
      (String nsURI, String strippedName, String tagName, 
       Attributes attributes) throws SAXException {
         // The current tag is kept until the next start tag, and each card element starts a new
         // Card that later text fills.
         this.cTag = tagName.toLowerCase();
         if (cTag.equals(CARD_TAG)) { current = new Card(); cards.add(current); } 
    }
    // Characters
    public void characters(char ch[], int start, int length){
      String currentStr = new String(ch, start, length);
      // Text made only of whitespace, such as indentation between elements, is dropped so it is
      // not appended to a field.
      if (currentStr == null || currentStr.matches("(\\s+|[\\n])")) {return;}
      if (cTag.equals(A1_TAG)) {
        current.id = Integer.parseInt(currentStr);
      }
      else if (cTag.equals(A2_TAG)) { 
        // SAX may deliver one element's text in several chunks, so each field appends rather than
        // assigns.
        current.contents[HANZI] += parseHanzi(currentStr);
      }
      else if (cTag.equals(A3_TAG)) { 
        current.contents[PINYIN] += currentStr;
      }
      else if (cTag.equals(A4_TAG)) { 
        current.contents[ENGLISH] += currentStr;
      }
    }
    private String parseHanzi(String currentStr) {
      // Removes every whitespace character, so "a b" becomes "ab".
      return currentStr.replaceAll("\\s+","");
    }
    private static final String CARD_TAG = "card", A1_TAG = "a1", A2_TAG ="a2", A3_TAG ="a3", 
                                A4_TAG = "a4";
    /**
     * Static, so the separate handler created in parse fills the same list that parse returns;
     * cards also accumulate across parse calls.
     */
    private static List<Card> cards = new ArrayList<Card>();
    private Card current    = null;
    private String cTag     = null; 
    public List<Card>  parse(String file) throws Exception {
      XMLReader xr = XMLReaderFactory.createXMLReader();
      // External entities are switched off, so the parsed text cannot pull in other files.
      xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      FlashCardParser handler = new FlashCardParser();
      xr.setContentHandler(handler);
      // The file is read and rewritten in memory before the parser sees it.
      String convert = this.fixEntities(file);
      xr.parse(new InputSource(new StringReader(convert)));
      return cards;
    }
    private String fixEntities(String file) throws IOException {
      StringBuilder result = new StringBuilder();
      for(String line : IO.i(file)) { 
        String cLine = line;
        // References are decoded one per pass until none remain, so "&#x41;" becomes "A".
        while (cLine.matches(".*[&][#][x][0-9A-Za-z]+[;].*")) {
          // A reference whose characters are not all hexadecimal digits makes Integer.valueOf
          // throw NumberFormatException.
          String match = StringUtils.selectRegex("([&][#][x][0-9A-Za-z]+[;])",cLine).get(0);
          int index = cLine.indexOf(match);
          // decode the hexadecimal character reference into its character
      String converted = ""+(char)Integer.valueOf(
              match.substring(3, match.length()-1), 16).intValue();
          // Splices the decoded character in place of the first occurrence of the reference,
          // leaving the rest of the line unchanged.
          cLine=cLine.substring(0,index)+converted+cLine.substring(index+match.length(), cLine.length()); 
        }
        // No ampersand reaches the XML parser, and a decoded "&#x26;" also becomes "--amp---"
        // here.
        cLine=cLine.replaceAll("[&]","--amp---");
        result.append(cLine);
        result.append("\n");
      }
      return result.toString();
    }
  }
}
