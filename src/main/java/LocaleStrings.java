import java.util.Hashtable;
import java.util.Vector;

/*
   Locale-related functionality.
*/
public final class LocaleStrings
{
   private static String baseName;

   private static Vector locales = new Vector(5, 3);
   private static int currentIndex = -1;

   private static final int[] localeIds = new int[15];
   private static final String[] localeLabels = new String[15];

   private static String localeCode;

   private static final Hashtable strings = new Hashtable();

   public static int defaultIndex;

   // detect the system locale setting and hold it onto 'localeCode'.
   private static void detectLocale()
   {
      String lang = System.getProperty("microedition.locale");
      if (null == lang) return;
      int i = lang.indexOf('-');
      localeCode = (i!=-1) ? lang.substring(0, i) : lang;
   }

   // constructor. Reads <name>.cfg and the locale files listed in it. After initialization
   // use getString to fetch strings.
   public LocaleStrings
   (
      String name  // name (base name) of the language files (<name>.cfg, and the ones detailed by it)
   )
   {
      initialize(name);
   }

   private static void initialize
   (
      String name // resource language files name
   )
   {
      if(name == null)
         throw new IllegalArgumentException("name");

      reset();

      baseName = name;

      detectLocale();

      for(int i = 0; i < localeIds.length; ++i)
         localeIds[i] = -1;

      byte[] data;

      if((data = GraphicsUtil.loadBytes(name + ".cfg")) != null)
         parseBytes(data, true);

      if (getLocaleCount() == 1) loadLocale(0);

      System.gc();
   }

   private static void parseBytes
   (
      byte[] data,
      boolean list
   )
   {
      String s;

      if((s = GraphicsUtil.toText(data)) == null)
         return;

      if(list == false)
         parseStringTable(s);
      else
         parseLocaleList(s);
   }

   private static void parseLocaleList
   (
      String s
   )
   {
      StringBuffer buffer = new StringBuffer();
      int i = 0;

      int count = 0;

      for(int l = 0; i < s.length(); ++l)
      {
         String lang = null;
         boolean def = false;

         // name
         buffer.setLength(0);
         while((i < s.length()) && (s.charAt(i) != '\n') && (s.charAt(i) != ','))
         {
            if(s.charAt(i) != '\r')
               buffer.append(s.charAt(i));
            ++i;
         }
         String name = buffer.toString().trim();

         // comma...

         // next locale is a label
         if((i < s.length()) && (s.charAt(i) == ','))
         {
            ++i;
            buffer.setLength(0);
            while((i < s.length()) && (s.charAt(i) != '\n') && (s.charAt(i) != ','))
            {
               if(s.charAt(i) != '\r')
                  buffer.append(s.charAt(i));
               ++i;
            }
            lang = buffer.toString().trim();
         }

         // comma...

         // next locale is a language code (defaultIndex)
         if((i < s.length()) && (s.charAt(i) == ','))
         {
            ++i;
            buffer.setLength(0);
            while((i < s.length()) && (s.charAt(i) != '\n'))
            {
               if(s.charAt(i) != '\r')
                  buffer.append(s.charAt(i));
               ++i;
            }

            // locale code detection
            if((localeCode!=null) && (localeCode.compareTo(buffer.toString().trim()) == 0))
               def = true;
         }

         // skip newlines
         while((i < s.length()) && ((s.charAt(i) == '\n') || (s.charAt(i) == '\r')))
            ++i;

         // store this locale name and language code, if it has a locale file
         if((name.length() > 0) && GraphicsUtil.exists(baseName + (l + 1) + ".dat"))
         {
            locales.addElement(name);
            localeIds[count] = l + 1;
            localeLabels[count++] = lang;

            if(def)
               defaultIndex = locales.size() - 1;
         }
      }
   }

   private static void parseStringTable
   (
      String s
   )
   {
      StringBuffer keyBuffer = new StringBuffer();
      StringBuffer valueBuffer = new StringBuffer();
      StringBuffer decodeBuffer = new StringBuffer();

      int i = 0;
      int j;

      while(i < s.length())
      {
         // left of '='
         keyBuffer.setLength(0);
         while((i < s.length()) && (s.charAt(i) != '='))
            keyBuffer.append(s.charAt(i++));
         ++i;

         // right of '='
         valueBuffer.setLength(0);
         while((i < s.length()) && (s.charAt(i) != '\n') && (s.charAt(i) != '\r'))
            valueBuffer.append(s.charAt(i++));

         // skip newlines
         while((i < s.length()) && ((s.charAt(i) == '\n') || (s.charAt(i) == '\r')))
            ++i;

         // key of the string
         String key = keyBuffer.toString().trim();

         String value = valueBuffer.toString().trim();

         // decode "\n \t \r \s"
         decodeBuffer.setLength(0);

         for(j = 0;j < value.length();j++)
         {
            if((value.charAt(j) == '\\') && (j + 1 < value.length()))
            {
               j++;
               switch(value.charAt(j))
               {
                  case 'n':
                  {
                     decodeBuffer.append('\n');
                     break;
                  }
                  case 't':
                  {
                     decodeBuffer.append('\t');
                     break;
                  }
                  case 'r':
                  {
                     decodeBuffer.append('\r');
                     break;
                  }
                  case 's':
                  {
                     decodeBuffer.append(' ');
                     break;
                  }
                  case '\\':
                  {
                     decodeBuffer.append('\\');
                     break;
                  }
                  default:
                  {
                     decodeBuffer.append('\\');
                     decodeBuffer.append(value.charAt(j));
                     break;
                  }
               }
               continue;
            }

            decodeBuffer.append(value.charAt(j));
         }

         value = new String(decodeBuffer);

         // store
         if((key.length() == 0) || (value.length() == 0))
            continue;

         strings.put(key,value);
      }
   }


   // select a locale (user-friendly method); ie "English".
   public static void selectLocale(String locale)
   {
      int i = 0;
      while(i < locales.size() && ((String) locales.elementAt(i)).compareTo(locale)!=0)
         ++i;

      if (i!=locales.size()) loadLocale(i);
   }

   // select a locale (index-based method); ie 0 (provided no locales are added later)
   static void loadLocale(int locale)
   {
      if((locale < 0) || (locale >= locales.size()))
         return;

      // already loaded?
      if(currentIndex == locale)
         return;

      if(localeIds[locale] < 0)
         return;

      byte[] data;

      if((data = GraphicsUtil.loadBytes(baseName + localeIds[locale] + ".dat")) != null )  // resource file
      {
         reset();

         currentIndex = locale;

         parseBytes(data, false);
      }
   }

   // get the current locale name. ie "English".
   public static String getCurrentLocale()
   {
      String b = null;

      if(currentIndex >= 0)
         b = (String) locales.elementAt(currentIndex);

      return b;
   }

   // returns a Vector of locale names (ie "English")
   public static Vector getLocales()
   {
      return locales;
   }

   // returns the number of detected locales.
   public static int getLocaleCount()
   {
      return locales.size();
   }

   // get the string stored under key in the current locale
   public static String getString(String key)
   {
      String ref = null;
      
      if((ref = (String) strings.get(key)) == null)
         ref = "Text is missing!";

      return ref;
   }

   private static void reset()
   {
      strings.clear();
      currentIndex = -1;
   }
}
