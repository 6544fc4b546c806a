import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/*
   Best scores first, at most 'size' rows, kept in one record of the record store 'name'.
   Rows are numbered from 1.
*/
public final class HighScoreTable
{
   private final String storeName;
   private final String[] names;
   private final int[] scores;
   private int count;

   public HighScoreTable(String storeName, int size)
   {
      this.storeName = storeName;
      names = new String[size];
      scores = new int[size];

      byte[] data = GraphicsUtil.readRecord(storeName);
      if (data == null)
         return;
      try
      {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
         int n = Math.min(in.readInt(), size);
         for (int i = 0; i < n; i++)
         {
            names[i] = in.readUTF();
            scores[i] = in.readInt();
            count = i + 1;
         }
      }
      catch (Exception e)
      {
      }
   }

   // the row a score would take, or 0 when it does not enter the table
   public int rankOf(int score)
   {
      int i = 0;
      while (i < count && scores[i] >= score)
         i++;
      return i < scores.length ? i + 1 : 0;
   }

   public void add(String name, int score)
   {
      int row = rankOf(score);
      if (row == 0)
         return;
      int last = Math.min(count, scores.length - 1);
      for (int i = last; i >= row; i--)
      {
         names[i] = names[i - 1];
         scores[i] = scores[i - 1];
      }
      names[row - 1] = name;
      scores[row - 1] = score;
      count = last + 1;
   }

   // rows are kept in score order as they are added; this stores the table
   public void sort()
   {
      save();
   }

   public void save()
   {
      try
      {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(count);
         for (int i = 0; i < count; i++)
         {
            out.writeUTF(names[i]);
            out.writeInt(scores[i]);
         }
         GraphicsUtil.writeRecord(storeName, bytes.toByteArray());
      }
      catch (Exception e)
      {
      }
   }

   public int count()
   {
      return count;
   }

   public String getName(int row)
   {
      return names[row - 1];
   }

   public int getScore(int row)
   {
      return scores[row - 1];
   }
}
