/*
 * Hosts five tabs in a bottom navigation bar whose menu items are added in code. Selecting an item
 * calls showTab, which hides every fragment in the manager except the one tagged with that item's
 * id, and creates that fragment through createTab on first use. The tag is the item id as a
 * string, so each tab has at most one fragment instance.
 */
package com.galnenex.education.activity;

import android.os.Bundle;
import android.view.Menu;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galnenex.education.R;
import com.galnenex.education.fragment.AudioBookFragment;
import com.galnenex.education.fragment.FavoritesFragment;
import com.galnenex.education.fragment.HomeFragment;
import com.galnenex.education.fragment.MyCoursesFragment;
import com.galnenex.education.fragment.SettingsFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * The signed-in shell: five tabs in a bottom bar. Each tab's fragment is added the first time it
 * is chosen and then only shown or hidden, so hidden tabs send no requests.
 */
public class MainActivity extends AppCompatActivity {

    private BottomNavigationView bottomNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        bottomNavigation = findViewById(R.id.bottomNavigation);
        Menu menu = bottomNavigation.getMenu();
        // Items are added with orders 0 to 4, which fixes their positions in the bar.
        menu.add(Menu.NONE, R.id.navigation_home, 0, "Home").setIcon(R.drawable.ic_home);
        menu.add(Menu.NONE, R.id.navigation_courses, 1, "My Courses").setIcon(R.drawable.ic_courses);
        menu.add(Menu.NONE, R.id.navigation_audio_book, 2, "Audio Books").setIcon(R.drawable.ic_audiobook);
        menu.add(Menu.NONE, R.id.navigation_favorites, 3, "Favourites").setIcon(R.drawable.ic_favorites);
        menu.add(Menu.NONE, R.id.navigation_settings, 4, "Settings").setIcon(R.drawable.ic_settings);

        bottomNavigation.setOnItemSelectedListener(item -> {
            showTab(item.getItemId());
            return true;
        });
        // Runs only on a fresh start. After recreation the fragment manager restores the added
        // fragments with their tags, so adding home again would duplicate it.
        if (savedInstanceState == null) showTab(R.id.navigation_home);
    }

    private void showTab(int itemId) {
        FragmentManager fm = getSupportFragmentManager();
        // The item id as text is the fragment tag, tying each menu item to one fragment.
        String tag = String.valueOf(itemId);
        FragmentTransaction tx = fm.beginTransaction();
        // Hides all fragments except the chosen one, including any that this method did not
        // create.
        for (Fragment f : fm.getFragments()) {
            if (!tag.equals(f.getTag())) tx.hide(f);
        }
        Fragment tab = fm.findFragmentByTag(tag);
        if (tab == null) {
            tx.add(R.id.fragment_container, createTab(itemId), tag);
        } else {
            tx.show(tab);
        }
        // Runs synchronously, so a quick second tap finds the fragment by its tag instead of
        // adding another copy.
        tx.commitNow();
    }

    private Fragment createTab(int itemId) {
        if (itemId == R.id.navigation_courses) return new MyCoursesFragment();
        if (itemId == R.id.navigation_audio_book) return new AudioBookFragment();
        if (itemId == R.id.navigation_favorites) return new FavoritesFragment();
        if (itemId == R.id.navigation_settings) return new SettingsFragment();
        // Any id not matched above, including navigation_home, gets the home tab.
        return new HomeFragment();
    }
}
