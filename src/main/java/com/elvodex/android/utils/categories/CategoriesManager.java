package com.elvodex.android.utils.categories;

import android.content.Context;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.lantaro.core.Appz;
import com.lantaro.core.models.Category;
import com.lantaro.core.utils.ResUtils;
import com.elvodex.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The Feedly topics offered in the categories grid. Each has a name, an image, a tint and the
 * hashtag that the search screen looks up when the category is picked.
 */
public class CategoriesManager {

    private CategoriesManager() {
    }

    /**
     * Builds a new list on each call, in grid order, with names and tints read from the app's
     * resources. Ids are the positions in the grid.
     */
    @NonNull
    public static List<Category> getCategories() {
        Context context = Appz.getAppContext();
        List<Category> categories = new ArrayList<>(12);
        add(context, categories, R.string.category_news, R.drawable.cat_news, R.color.cat_news, "#news");
        add(context, categories, R.string.category_tech, R.drawable.cat_tech, R.color.cat_tech, "#tech");
        add(context, categories, R.string.category_science, R.drawable.cat_science, R.color.cat_science, "#science");
        add(context, categories, R.string.category_design, R.drawable.cat_design, R.color.cat_design, "#design");
        add(context, categories, R.string.category_business, R.drawable.cat_business, R.color.cat_business, "#business");
        add(context, categories, R.string.category_sport, R.drawable.cat_sport, R.color.cat_sport, "#sport");
        add(context, categories, R.string.category_food, R.drawable.cat_food, R.color.cat_food, "#food");
        add(context, categories, R.string.category_travel, R.drawable.cat_travel, R.color.cat_travel, "#travel");
        add(context, categories, R.string.category_photography, R.drawable.cat_photography, R.color.cat_photography, "#photography");
        add(context, categories, R.string.category_music, R.drawable.cat_music, R.color.cat_music, "#music");
        add(context, categories, R.string.category_gaming, R.drawable.cat_gaming, R.color.cat_gaming, "#gaming");
        add(context, categories, R.string.category_movies, R.drawable.cat_movies, R.color.cat_movies, "#movies");
        return categories;
    }

    /**
     * The hashtag is the search query as typed, "#" included, which Feedly reads as a topic.
     */
    private static void add(@NonNull Context context, @NonNull List<Category> categories,
                            @StringRes int nameRes, @DrawableRes int imageRes, @ColorRes int tintRes,
                            @NonNull String hashtag) {
        Category category = new Category();
        category.setId(categories.size());
        category.setName(context.getString(nameRes));
        category.setImageResId(imageRes);
        category.setTintColor(ResUtils.getColor(context, tintRes));
        category.setHashtag(hashtag);
        categories.add(category);
    }
}
