/*
 * Builds a screen whose title and content come from the launching intent, then puts either a
 * searchable news list or the favourites list into the container.
 */
package bririrel.blogspot.com.visionsender;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public final class ActivityCategory extends AppCompatActivity {
   private Fragment fragment;

   @Override
   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setContentView(R.layout.activity_category);
      String name = this.getIntent().getStringExtra("name");
      if (name != null && name.length() > 0) {
         StringBuilder title = new StringBuilder();
         // A non-zero "type" byte picks the tags label and zero or absent picks categories, so
         // type 1 with name "Java" gives the tags string, then ": Java".
         title.append(this.getString(this.getIntent().getByteExtra("type", (byte)0) != 0 ? R.string.title_tags : R.string.title_categories));
         title.append(": ");
         title.append(name);
         this.setTitle(title.toString());
      }

      // A non-zero id opens the news list; otherwise show favourites
      if (this.getIntent().getLongExtra("id", 0L) != 0L) {
         this.fragment = new FragmentNews(this.getIntent().getStringExtra("url"), this.getIntent().getBooleanExtra("search", false));
      } else {
         this.fragment = new FragmentFavouriteNews();
      }

      // Replace swaps out any fragment already in the container.
      this.getSupportFragmentManager().beginTransaction().replace(R.id.mycontainer, this.fragment, "posts").commit();
   }
}
