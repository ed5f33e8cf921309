/*
 * Loads key/value settings from a properties file into a string map and serves them through a
 * shared instance. Loading first looks for the named file under the working directory. If that
 * file is absent, it falls back to a pass.cfg resource on the classpath. Either way, Properties
 * parses the file and every entry is copied into a fresh HashMap. The static instance loads
 * pass.cfg when the class initializes, so get works as soon as getInstance returns.
 */
package app.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AppConfig {
  /**
   * Working directory with a trailing slash, so a bare file name can be appended directly.
   */
  private static final String userDir = System.getProperty("user.dir") + "/";
  public static AppConfig instance = new AppConfig("pass.cfg");
  /**
   * Replaced, not merged, on each successful load, so keys from an earlier load do not survive.
   */
  protected Map<String, String> properties;

  public AppConfig(String cfg) {
    this.load(cfg);
  }

  protected URL findResource(String fileName) throws Exception {
    URL ret = AppConfig.class.getClassLoader().getResource(fileName);
    if (ret == null) {
      throw new Exception("load config failed!");
    }
    return ret;
  }

  private boolean loadFromClasspath() {
    URL configFileName = null;
    try {
      configFileName = findResource("pass.cfg");
    } catch (Exception e) {
      e.printStackTrace();
    }

    InputStream configFile = null;
    try {
      configFile = configFileName.openStream();
    } catch (IOException e) {
      e.printStackTrace();
    }
    BufferedReader input = new BufferedReader(new InputStreamReader(configFile));
    Properties prop = new Properties();
    try {
      prop.load(input);
      input.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    properties = new HashMap<String, String>();
    for (Object k : prop.keySet()) {
      String key = k.toString();
      properties.put(key, prop.getProperty(key));
    }

    return true;
  }

  /**
   * Returns false when the file is absent or is a directory, which sends load to the classpath;
   * otherwise it parses the file and returns true.
   */
  private boolean loadFromFile(String cfg) {
    String cfgFile = userDir + cfg;
    File f = new File(cfgFile);
    if (!f.exists() || f.isDirectory()) {
      return false;
    }
    BufferedReader input = null;
    try {
      input = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }

    Properties prop = new Properties();
    try {
      prop.load(input);
      input.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    properties = new HashMap<String, String>();
    for (Object k : prop.keySet()) {
      String key = k.toString();
      properties.put(key, prop.getProperty(key));
    }

    return true;
  }

  public boolean load(String cfg) {
    boolean ret = loadFromFile(cfg);
    if (!ret) {
      return loadFromClasspath();
    } else {
      return true;
    }
  }

  /**
   * Returns null for a key that the loaded file does not contain.
   */
  public String get(String key) {
    return properties.get(key);
  }

  public static AppConfig getInstance() {
    return instance;
  }

  public static void main(String[] args) {
    String value = AppConfig.getInstance().get("path");
    System.out.println(value);
  }

}
