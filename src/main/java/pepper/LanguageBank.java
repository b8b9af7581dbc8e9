/*
 * Builds an ordered list of Language objects, one per directory path passed to read(). Each
 * directory is loaded from cachePath/<directory name> when caching is on and that entry exists.
 * Otherwise every file in the directory is tokenized into the language, stopping early at
 * maxWords, and the result is then cached if cachePath is set. read() must run before size() or
 * get() can be used.
 */
package pepper;

import fig.basic.IOUtils;
import fig.basic.LogInfo;
import fig.basic.Option;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Represents a set of Language objects.
 * The only main functionality is the read() function, which reads a bunch of files
 * to create a list of Language objects.
 */
public class LanguageBank {
  @Option(gloss="Where to store the sufficient statistics of the languages")
  public static String cachePath;
  
  @Option(gloss="Whether to use the cache to load languages")
  public static boolean readCache = true;

  /**
   * -1 disables the limit; any other value stops loading once the language's word count reaches
   * it.
   */
  @Option(gloss="Maximum number of words to load")
  public static int maxWords = -1;
  
  private List<Language> languages;
  
  public void read(List<String> languagePaths) throws IOException {
    languages = new ArrayList<Language>();
    for(String languagePath : languagePaths) {
      languages.add(readLanguageFromDir(languagePath));
    }
  }
  
  private Language readLanguageFromDir(String dirPath) throws IOException {
    LogInfo.track("readLanguageFromDir(%s)", dirPath);
    String name = new File(dirPath).getName();
    Language language = new Language(name);
    
    // Read from either files or cache
    String langCachePath = cachePath + "/" + name;
    // All three conditions must hold to read the cache; a missing cache entry falls through to
    // reading the raw files.
    if(cachePath != null && readCache && (new File(langCachePath)).exists()) {
      LogInfo.logs("Reading from cache");
      language.readCache(langCachePath);
    }
    else {
      for(File filePath : new File(dirPath).listFiles()) {
        LogInfo.logs(filePath);
        // A false return means maxWords was reached, so the remaining files in the directory are
        // skipped and the partly read language is still cached.
        if (!addFileToLanguage(filePath.toString(), language))
          break;
      }
      
      // Cache the language we read - for next time!
      if(cachePath != null)
        language.writeCache(langCachePath);
    }
    LogInfo.logss(language);
    LogInfo.end_track();
    return language;
  }
  
  private boolean addFileToLanguage(String path, Language language) throws IOException {
    BufferedReader in = IOUtils.openIn(path);
    String line;
    while((line = in.readLine()) != null) {
      // Splitting on a single space means consecutive spaces yield empty tokens, which are also
      // added.
      for(String token : line.split(" ")) {       
        language.addWordToken(token);
      }
      
      // The limit is checked only after a whole line is added, so the count can overshoot. For
      // example, with maxWords 100, 95 words and a 10-token line, loading stops at 105.
      if(maxWords != -1 && language.getNumWords() >= maxWords) {
        in.close();
        return false;
      }
    }
    in.close();
    return true;
  }
  
  public int size() {
    return languages.size();
  }
  
  public Language get(int i) {
    return languages.get(i);
  }
  
}
