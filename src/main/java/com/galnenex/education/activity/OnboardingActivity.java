/*
 * Decides at launch whether to go straight to the main screen, and otherwise runs a three-page
 * intro in a ViewPager2. The page callback redraws the dot row and renames the Next button on the
 * last page. The button either advances one page or, past the last page, opens login, as Skip does
 * at any time. The items list sets both the page count and the number of dots.
 */
package com.galnenex.education.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.galnenex.education.R;
import com.galnenex.education.adapter.OnboardingAdapter;
import com.galnenex.education.model.OnboardingItem;
import com.galnenex.education.util.PreferenceManager;

import java.util.Arrays;
import java.util.List;

/**
 * The launcher. A signed-in user goes straight to MainActivity; anyone else sees three intro pages,
 * and Skip, or Next on the last page, opens LoginActivity, whose back returns here.
 */
public class OnboardingActivity extends AppCompatActivity {

    private ViewPager2 viewPager;
    private LinearLayout layoutDots;
    private List<OnboardingItem> items;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        // Checked before any layout is set; the return stops the rest of onCreate for signed-in
        // users.
        if (new PreferenceManager(this).isLoggedIn()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_onboarding);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.onboarding_root), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // The dots, the last-page label and the Next bound all take their count from items.size().
        items = Arrays.asList(
                new OnboardingItem(R.drawable.intro_growth, "Learn and grow",
                        "Video lessons in every category, at your own pace."),
                new OnboardingItem(R.drawable.intro_journey, "Your learning journey",
                        "Pick your courses, track your progress and keep your favourites."),
                new OnboardingItem(R.drawable.intro_mentor, "Learn from mentors",
                        "Courses and audio books from experienced teachers."));

        viewPager = findViewById(R.id.viewPager);
        layoutDots = findViewById(R.id.layoutDots);
        TextView btnNext = findViewById(R.id.btnNext);
        TextView btnSkip = findViewById(R.id.btnSkip);

        viewPager.setAdapter(new OnboardingAdapter(items));
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                showDots(position);
                // With three items the last index is 2, so page 2 reads "Get Started".
                btnNext.setText(position == items.size() - 1 ? "Get Started" : "Next");
            }
        });
        // Draws the first page's dots straight away rather than waiting for a page callback.
        showDots(0);

        btnNext.setOnClickListener(v -> {
            // On the last page next is 3, which is not below 3, so login opens instead of paging.
            int next = viewPager.getCurrentItem() + 1;
            if (next < items.size()) {
                viewPager.setCurrentItem(next);
            } else {
                openLogin();
            }
        });
        btnSkip.setOnClickListener(v -> openLogin());
    }

    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    private void showDots(int current) {
        // Rebuilds all the dots on each call, so only one ever shows as active.
        layoutDots.removeAllViews();
        // Converts 10 dp to pixels: at density 2.0 each dot is 20 px, with 10 px margins on both
        // sides.
        int size = (int) (10 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < items.size(); i++) {
            ImageView dot = new ImageView(this);
            dot.setImageResource(i == current ? R.drawable.dot_active : R.drawable.dot_inactive);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, 0);
            layoutDots.addView(dot, params);
        }
    }
}
