package com.miribex.util;

/**
 * Class designed to match paths against a series of patterns
 * in a flexible way, for instance filters like: *.doc
 * Several patterns can be combined so that a file matches if any of
 * them matches it.
 */
public abstract class FileNameMatcher {
  /**
   * dir is the directory part, ending in "/" or empty, and fileName is the bare name without any
   * directory.
   */
  public abstract boolean acceptName(String dir, String fileName);

  public boolean acceptPath(String absolutePath) {
    String fileName = "", directory = "";
    // Splits at the last "/": "/docs/a.txt" gives directory "/docs/" and file name "a.txt", while
    // a path with no slash gives an empty directory. Backslashes are not treated as separators
    // here.
    int i = absolutePath.lastIndexOf("/");
    if (i < 0) {
      fileName = absolutePath;
    }
    else {
      directory = absolutePath.substring(0, i+1);
      fileName = absolutePath.substring(i+1);
    }
    return acceptName(directory, fileName);
  }

  public static class ExactMatcher extends FileNameMatcher {
    protected String name;
    public ExactMatcher(String name) {
      this.name = name;
    }

    public boolean acceptName(String dir, String fileName) {
      return fileName.equals(name);
    }
  }

  public static class ExtensionMatcher extends FileNameMatcher {
    protected String extension;
    public ExtensionMatcher(String filescpec) {
      // The spec is reduced to its suffix: "*.doc" and "doc*" both become ".doc", while "*" and
      // "*." become "", which every name ends with.
      extension = filescpec.replace("*", "");
      if (extension.length() > 0 && !extension.startsWith(".")) {
        extension = "." + extension;
      }
      if (extension.equals(".")) {
        extension = "";
      }
    }
    public boolean acceptName(String dir, String fileName) {
      return fileName.endsWith(extension);
    }
  }

  public static class DirectoryMatcher extends FileNameMatcher {
    protected boolean recursive;
    protected String directoryRoot;
    public DirectoryMatcher(String directory, boolean recursive) {
      this.recursive = recursive;
      // The root is kept without a leading slash and with a trailing one, so "/docs" becomes
      // "docs/", while "/" becomes "", which every directory starts with.
      directoryRoot = directory.replace("\\", "/");
      if (directory.equals("/") || directory==null) {
        directoryRoot = "";
      } else {
        // remove the leading slash
        if (directory.startsWith("/")) {
          directoryRoot = directory.substring(1);
        }
        if (!directoryRoot.endsWith("/")) {
          directoryRoot += "/";
        }
      }
    }
    public boolean acceptName(String dir, String fileName) {
      // Normalizes dir the same way as the root so the prefix test compares like with like:
      // "/docs/sub" becomes "docs/sub/".
      if (dir.startsWith("/")) {
        dir = dir.substring(1);
      }
      if (dir.length() > 0 && !dir.endsWith("/")) {
        dir += "/";
      }
      if (!dir.startsWith(directoryRoot)) {
        return false;
      }
      else {
        if (recursive) {
          return true;
        }
        // non-recursive: reject anything inside a subdirectory of the root
        else if ((dir.lastIndexOf("/") >= 0) && dir.lastIndexOf("/") >= directoryRoot.length()) {
          // With root "docs/", dir "docs/sub/" has its last slash at index 8, which is at least 5,
          // so it is rejected, while "docs/" has it at 4 and is accepted. With root "", only an
          // empty dir passes.
          return false;
        }
        else {
          return true;
        }
      }
    }
  }

  public static class InvertedMatcher extends FileNameMatcher {
    protected FileNameMatcher source;
    public InvertedMatcher(FileNameMatcher source) {
      this.source = source;
    }
    public boolean acceptName(String dir, String fileName) {
      return !source.acceptName(dir, fileName);
    }
  }

  public static class ORMatcher extends FileNameMatcher {
    protected FileNameMatcher matcher1;
    protected FileNameMatcher matcher2;
    public ORMatcher(FileNameMatcher matcher1, FileNameMatcher matcher2) {
      this.matcher1 = matcher1;
      this.matcher2 = matcher2;
    }
    public boolean acceptName(String dir, String fileName) {
      // matcher2 is consulted only when matcher1 rejects.
      return matcher1.acceptName(dir, fileName) || matcher2.acceptName(dir, fileName);
    }
  }

  public static class ANDMatcher extends FileNameMatcher {
    protected FileNameMatcher matcher1;
    protected FileNameMatcher matcher2;
    public ANDMatcher(FileNameMatcher matcher1, FileNameMatcher matcher2) {
      this.matcher1 = matcher1;
      this.matcher2 = matcher2;
    }
    public boolean acceptName(String dir, String fileName) {
      // matcher2 is consulted only when matcher1 accepts.
      return matcher1.acceptName(dir, fileName) && matcher2.acceptName(dir, fileName);
    }
  }

  /**
   * The single-pattern default is recursive, unlike the array overloads, which default to
   * non-recursive.
   */
  public static FileNameMatcher createBasicFileNameMatcher(String pattern) {
    return createBasicFileNameMatcher(pattern, true, false);
  }
  public static FileNameMatcher createBasicFileNameMatcher(String[] patterns) {
    return createBasicFileNameMatcher(patterns, false);
  }
  public static FileNameMatcher createBasicFileNameMatcher(String pattern, boolean recursive) {
    return createBasicFileNameMatcher(pattern, recursive, false);
  }
  public static FileNameMatcher createBasicFileNameMatcher(String[] pattern, boolean recursive) {
    return createBasicFileNameMatcher(pattern, recursive, false);
  }
  public static FileNameMatcher createBasicFileNameMatcher(String[] patterns, boolean recursive, boolean inverted) {
    // Needs at least one pattern, since an empty array fails at patterns[0]. Elements are built
    // without inversion; when inverted is set, the whole OR chain is negated once, accepting files
    // that no pattern matches.
    FileNameMatcher matcher = createBasicFileNameMatcher(patterns[0], recursive);
    for (int i=1; i<patterns.length; i++) {
      matcher = new ORMatcher(matcher,
                              createBasicFileNameMatcher(patterns[i], recursive));
    }
    if (inverted) {
      matcher = new InvertedMatcher(matcher);
    }
    return matcher;
  }
  public static FileNameMatcher createBasicFileNameMatcher(String pattern, boolean recursive, boolean inverted) {
    FileNameMatcher matcher;
    String fileName = "", directory = "/";
    pattern = pattern.replace("\\", "/");
    int i = pattern.lastIndexOf("/");
    if (i < 0) {
      fileName = pattern;
    }
    else {
      directory = pattern.substring(0, i+1);
      fileName = pattern.substring(i+1);
    }
    // Any "*" selects suffix matching, and "?" is compared literally in both matchers.
    if (fileName.indexOf("*") < 0) {
      matcher = new ExactMatcher(fileName);
    }
    else {
      matcher = new ExtensionMatcher(fileName);
    }
    // Only the name test is negated; the directory restriction is ANDed afterwards, so an inverted
    // pattern still accepts only files within its directory.
    if (inverted) {
      matcher = new InvertedMatcher(matcher);
    }
    matcher = new ANDMatcher(matcher, new DirectoryMatcher(directory, recursive));
    return matcher;
  }

  public static boolean globStringMatch(String pattern, String value) {
    // Each call consumes one pattern character, and an exhausted pattern matches only an exhausted
    // value.
    if (pattern.length() == 0) {
      return value.length() == 0;
    }
    char c = pattern.charAt(0);
    String remainder = pattern.substring(1);
    if (c == '?') {
      if (value.length() == 0) {
        return false;
      }
      else {
        return globStringMatch(remainder, value.substring(1));
      }
    }
    else if (c == '*') {
      // A "*" that ends the pattern matches whatever is left of the value.
      if (remainder.length() == 0) {
        return true;
      }
      else {
        // Tries each split, with "*" consuming zero or more characters.
        for (int i = 0; i <= value.length(); i++) {
          if (globStringMatch(remainder, value.substring(i))) {
            return true;
          }
        }
        return false;
      }
    }
    else {
      if (value.length() > 0 && c == value.charAt(0)) {
        return globStringMatch(remainder, value.substring(1));
      }
      else {
        return false;
      }
    }
  }
}
