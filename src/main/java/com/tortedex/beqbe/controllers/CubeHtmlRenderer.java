/*
 * Builds one complete HTML page for a cube as a single string, all inside the constructor, and
 * getHtml hands it out afterwards. The constructor first indexes the category tree, then appends
 * the head, then one block per displayable ingredient. When hasActionBar is set it adds the
 * similar-cube, category, tag and comment sections and a script block; otherwise it adds a plain
 * footer. The sections and scripts work as a pair: the head's CSS hides each list row, and the
 * scripts show or hide those rows by the class names the sections emit. headHtml opens the body
 * and a container div, and either pageScripts or pageFooter closes them, so exactly one of the two
 * must come last.
 */
package com.tortedex.beqbe.controllers;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.tortedex.beqbe.creditagricolenx.R;
import com.tortedex.beqbe.model.Categories;
import com.tortedex.beqbe.model.Category;
import com.tortedex.beqbe.model.CommentItem;
import com.tortedex.beqbe.model.Cube;
import com.tortedex.beqbe.model.GalleryItem;
import com.tortedex.beqbe.model.Ingredient;
import com.tortedex.beqbe.model.ListingItems;
import com.tortedex.beqbe.model.Profile;
import com.tortedex.beqbe.utils.ContentTypes;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Instances are single-use: the page is assembled once in the constructor and never rebuilt, so a
 * changed cube, profile or login state needs a new renderer.
 */
public class CubeHtmlRenderer {

    /**
     * Used for color and string resources and to reach the current profile when the comment
     * template is built.
     */
    private final Context context;
    private final Cube cube;
    /**
     * Decides the script variant: empty or null means the send button asks for login, otherwise it
     * sends the comment and a local insert function is defined.
     */
    private final String userId;
    /**
     * Holds every category at every depth of the tree, keyed by id, so getCategoryPath can climb
     * from any category to its root.
     */
    public Map<Integer, Category> categoriesById;

    /**
     * The page being accumulated; after the constructor it holds the finished document.
     */
    private String html;

    public CubeHtmlRenderer(Context context, Cube cube, Categories categories, String userId, boolean hasActionBar) {
        this.context = context;
        this.cube = cube;
        this.userId = userId;

        // Must run before categoriesHtml, because getCategoryPath reads this map to build each
        // label.
        indexCategories(categories);

        html = this.headHtml();
        if (cube.ingredients.size() > 0) {
            for (Ingredient ingredient : cube.ingredients) {
                // Ingredients with a null or empty kind, and the title, subtitle and header kinds,
                // produce no block. Any other kind goes to ingredientHtml, which may still return
                // an empty string for incomplete data.
                if (!TextUtils.isEmpty(ingredient.kind)
                        && !ingredient.kind.equals("title")
                        && !ingredient.kind.equals("subtitle")
                        && !ingredient.kind.equals("header")
                        ) {
                    html = html.concat(ingredientHtml(ingredient));
                }
            }

        }

        // Each optional section needs the action bar and a non-empty source list; an empty list
        // gives no section rather than an empty box.
        if (hasActionBar && !cube.similar_qubes.isEmpty()) {
            html = html.concat(similarQubesHtml());
        }
        // Categories also need a non-null, non-empty catalogue, since without it every label would
        // come out empty.
        if (hasActionBar && !cube.category_ids.isEmpty() && categories != null && !categories.isEmpty()) {
            html = html.concat(categoriesHtml());
        }
        if (hasActionBar && !cube.tag_list.isEmpty()) {
            html = html.concat(tagsHtml());
        }

        // Both branches close the container div opened by headHtml and end the document; only the
        // action-bar branch wires up the toggles and commenting.
        if (hasActionBar) {
            html = html.concat(commentsHtml());
            html = html.concat(pageScripts());
        } else {
            html = html.concat(pageFooter());
        }
    }

    /**
     * A null catalogue leaves the map empty, so every later category label resolves to an empty
     * string.
     */
    private void indexCategories(Categories categories) {
        categoriesById = new HashMap<>();

        if (categories != null) {
            for (Category category : categories) {
                indexCategory(category, categoriesById);
            }
        }
    }

    /**
     * The closing div matches the container opened at the end of headHtml. jQuery is loaded before
     * Bootstrap's script because Bootstrap 3's plugins, such as the carousel, need jQuery to be
     * present first.
     */
    private String pageFooter() {
        String result = "</div>";

        // Include jquery dependency
        result += "<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.12.4/jquery.min.js\"></script>";

        // Latest compiled and minified JavaScript
        result += "<!-- Latest compiled and minified JavaScript -->\n";
        result += "<script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/js/bootstrap.min.js\" ";
        // The integrity attribute makes the browser reject the file if its hash does not match;
        // changing the script version means changing this hash too.
        result += "integrity=\"sha384-Tc5IQib027qvyjSMfHjOMaLkfuWVxZxUPnCJA7l2mCWNIpG9mGCD8wGNIcPD7Txa\"";
        result += " crossorigin=\"anonymous\"></script>";

        result += "</body></html>";
        return result;
    }

    /**
     * Ends the page like pageFooter but adds the interactive scripts. They must come after all
     * section markup because the handlers bind to elements that already exist when the script
     * runs.
     */
    private String pageScripts() {

        String script = "</div><script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.12.4/jquery.min.js\"></script>";

        script += "<!-- Latest compiled and minified JavaScript -->\n";
        script += "<script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/js/bootstrap.min.js\" ";
        script += "integrity=\"sha384-Tc5IQib027qvyjSMfHjOMaLkfuWVxZxUPnCJA7l2mCWNIpG9mGCD8wGNIcPD7Txa\"";
        script += " crossorigin=\"anonymous\"></script>";
        script += "<script src=\"https://w.soundcloud.com/player/api.js\"></script>";

        script        += "<script type=\"text/javascript\">";
        // Keeps at most one video playing: when any video starts, every other video element on the
        // page is paused.
        script        += "var activated;"
                        +"$('video').bind('play', function() {"
                        +    "activated = this;"
                        +        "$('video').each(function() {"
                        +        "if(this != activated) this.pause();"
                        +    "});"
                        +"});";

        // Seeds the client-side counter with the server's count so addMessageTolist can increment
        // it after a post.
        script +=   "var numComs ="+cube.comments_count+";";
        // The category header toggles its list, which the head CSS hides at first. Showing it
        // swaps in the "on" icon and adds the open class; hiding it restores the "off" icon and
        // removes the class. The tag and comment toggles below follow the same pattern.
        script += "$('.categories p.pimg').click(function(){"
                + "if($('div.row.cat-list').is(':hidden')){"
                + "$('.categories p img').attr('src', 'file:///android_asset/ic_categories_on.png');"
                + "$('.categories p').removeClass('open').addClass('open');"
                + "$('div.row.cat-list').show();"
                + "}else{"
                + "$('.categories p img').attr('src', 'file:///android_asset/ic_categories_off.png');"
                + "$('.categories p').removeClass('open');"
                + "$('div.row.cat-list').hide();"
                + "}"
                + "});";

        script += "$('.etiquetas p.pimg').click(function(){"
                + "if($('div.row.tags-list').is(':hidden')){"
                + "$('.etiquetas p img').attr('src', 'file:///android_asset/ic_tags_on.png');"
                + "$('.etiquetas p').removeClass('open').addClass('open');"
                + "$('div.row.tags-list').show();"
                + "}else{"
                + "$('.etiquetas p img').attr('src', 'file:///android_asset/ic_tags_off.png');"
                + "$('.etiquetas p').removeClass('open');"
                + "$('div.row.tags-list').hide();"
                + "}"
                + "});";

        // The comment list calls back only after the fast show animation finishes, so the scroll
        // happens once the list has its full height.
        script += "$('.comments p.pimg').click(function(){"
                + "if($('div.row.comments-list').is(':hidden')){"
                + "$('.comments p img').attr('src', 'file:///android_asset/ic_comments_on.png');"
                + "$('.comments p.pimg').removeClass('open').addClass('open');"
                + "$('div.row.comments-list').show('fast', function(){"
                +"ok.scrollToBottom();"+"});"
                + "}else{"
                + "$('.comments p img').attr('src', 'file:///android_asset/ic_comments_off.png');"
                + "$('.comments p.pimg').removeClass('open');"
                + "$('div.row.comments-list').hide();"
                + "}"
                + "});";

        // preventDefault stops the href="#" link from navigating. The body of the handler depends
        // on login state and is chosen while the page is built, not when the click happens.
        script += "$('a.send-comment').click(function(e){"+
                "e.preventDefault();"
                +"ok.removeWebViewParentMargin();";
        if(TextUtils.isEmpty(userId)){
            script += "ok.showLoginDialog();";
        }else {
            script += "ok.sendCommentToServer($('#user-com').val());";
        }
        script +=  "});";
        // addMessageTolist exists only for a logged-in user. It increments the count and rewrites
        // the header span, then prepends the new comment and clears the textarea. The markup is
        // embedded in a single-quoted JavaScript string, so it must contain no raw single quotes;
        // the fields it escapes are safe here because htmlEncode turns a quote into an entity.
        if(!TextUtils.isEmpty(userId)){
            script += "function addMessageTolist(){"
                    +"numComs += 1;"
                    +"$(\"div.comments p.pimg span\").text('').text('('+numComs+')');"
                    +"var htmlToIns = '"
                    +commentHtml()
                    +"';"
                    +"$('div.comments-list-inner').prepend(htmlToIns);"
                    +"$('#user-com').val('');"
                    +"}";
        }
        script += "</script>";
        script += "</body></html>";

        return script;
    }

    /**
     * Returns the page finished in the constructor; repeated calls return the same string.
     */
    public String getHtml() {
        return html;
    }

    /**
     * Produces everything up to and including the opening of the container div. The Bootstrap
     * stylesheets come first so the app stylesheet and the inline rules that follow can override
     * them.
     */
    private String headHtml() {
        String html = "";

        html += "<!DOCTYPE html><html><head>" +
                "<!-- Latest compiled and minified CSS -->\n" +
                "<link rel=\"stylesheet\" " +
                "href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/css/bootstrap.min.css\" " +
                "integrity=\"sha384-BVYiiSIFeK1dGmJRAkycuHAHRg32OmUcww7on3RYdg4Va+PmSTsz/K68vbdEjh4u\" " +
                "crossorigin=\"anonymous\">" +
                "<link rel=\"stylesheet\" " +
                "href=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/css/bootstrap-theme.min.css\" " +
                "integrity=\"sha384-rHyoN1iRsVXV4nD0JutlnGaslCJuC7uwjduW9SVrLvRYooPp2bWYgmgJQIXwl/Sp\" " +
                "crossorigin=\"anonymous\">"
        ;

        html += "<link rel=\"stylesheet\" href=\"file:///android_asset/beqbe.css\" >";

        // Caps images, iframes and videos at the container width so embedded media never forces
        // horizontal scrolling in the web view.
        html += "<style>"
                + "img{max-width:100%!important}"
                + "iframe{max-width:100%!important}"
                + "video{width:100%!important; height:auto;}";

        // getColor returns an ARGB int, and substring(2) drops the two alpha digits. For example,
        // 0xFF3F51B5 becomes "ff3f51b5", which gives "#3f51b5". This needs a color whose alpha
        // digit is not zero, so that toHexString yields all eight digits.
        String mainColor = "#" + Integer.toHexString(context.getResources().getColor(R.color.colorPrimary)).substring(2);

        int backgroundInt = context.getResources().getColor(R.color.backgroundColor);
        String secondColor = "#" + Integer.toHexString(backgroundInt).substring(2);

        html += "div.similar-qubes{margin:24px 0 12px;background:#00000000;border-radius:6px; padding:20px 4px 0px; border-style: solid; border-color:" + mainColor + ";}";
        // The display:none rules below keep the comment, tag and category lists closed until the
        // toggle scripts show them. The .open rules style the header while its list is visible.
        html += "div.similar-qubes p{color:" + mainColor + ";text-align:center;}"
                + ".similar-qubes .row .col-xs-4, .listings .row .col-xs-4{padding-left:1px!important;padding-right:1px!important;}"
                + ".similar-qubes .row, .listings .row {padding-left:13px!important;padding-right:13px!important;padding-bottom:2px;}"
                + ".similar-qubes img, .listings img{border-radius:6px;}"
                + ".similar-qubes a, .listings a{display:block;position:relative}"
                + ".similar-qubes span, .listings span{position:absolute;width:100%;left:0;bottom:0;font-size:12px;padding:4px;color:" + mainColor + "!important;"
                + "background: rgba(255,255,255,0.9);border-bottom-left-radius: 6px;border-bottom-right-radius: 6px;height: 40px;overflow: hidden;}"
                + "div.comments, div.etiquetas, div.categories {margin:12px 0 12px;border-radius:6px;border:1px solid " + mainColor + ";}"
                + "div.comments .row.comments-list, div.etiquetas .row.tags-list, div.categories .row.cat-list{display:none}"
                + "div.comments{background:" + secondColor + ";}"
                + "div.comments .comments-list {padding:12px 0px 0px;}"
                + "div.comments .comments-list .row {margin-bottom:12px}"
                + "div.comments .comments-list .unique-com {padding:0px 2px;}"
                + "div.comments .comments-list .unique-com div.com-img img{width:60px;margin:0 auto;border-radius:100%;}"
                + "div.comments .comments-list .unique-com div.unique-com-txt{padding-top:30px;text-align:center;margin-top:-30px;width:100%;background:#fff;border-radius:6px;}"
                + "div.comments .comments-list .unique-com div.unique-com-txt p{padding:0;color:" + mainColor + ";font-size:14px;}"
                + "div.comments .comments-list .unique-com div.unique-com-txt p small{color:#333;}"
                + "div.comments .comments-list .unique-com div.unique-com-txt a{color:#333;text-decoration:none}"
                + "div.comments div.comment-input {background: #fff;border-radius: 6px;margin: 2px;padding: 2px;}"
                + "div.comments div.comment-input textarea{padding:4px;width:100%;background:#eaeaea;border: none;border-radius: 6px;min-height: 70px;}"
                + "div.comments div.comment-input textarea:focus{outline-width: 0;}"
                + "div.comments div.comment-input a{padding: 10px 0;background:" + mainColor + ";display: block;color: #fff;"
                + "text-decoration:none;text-align: center;border-radius: 6px;margin-top: 0px;width: auto;}"
                + "div.comments p.pimg{background:#fff;border-radius:6px;position:relative;}"
                + "p.pimg{position:relative;}"
                + "div.comments p, div.etiquetas p, div.categories p{margin:0;text-align:center; padding:15px 0;}"
                + "div.comments p img, div.etiquetas p img, div.categories p img{width:30px;}"
                + "div.comments p.pimg span, div.etiquetas p.pimg span, div.categories p.pimg span{position:absolute;right: 16px;color: " + mainColor + ";font-size: 18px;}" //pastillas en circulo
                + "div.comments p.open span, div.etiquetas p.open span, div.categories p.open span{color: #ffffff;}"
                + "div.comments p.open, div.etiquetas p.open, div.categories p.open{background:" + mainColor + ";border-bottom-left-radius: 6px;border-bottom-right-radius: 6px;}"
                + "div.etiquetas ul, div.categories ul{list-style:none;margin:0;padding:16px 10px;}"
                + "div.etiquetas ul li, div.categories ul li{padding: 0;display:inline-block;}"
                + "div.etiquetas ul li span, div.categories ul li span{margin: 0 16px;color:" + mainColor + ";font-size:18px}"
                + "div.etiquetas ul li a, div.categories ul li a{text-transform:capitalize;font-size:18px;color:#1a1a1a;}";
        html += "</style>"
                +
                "</head>" +
                "<body>" +
                "<div class=\"container\">"
        ;

        return html;
    }

    private String similarQubesHtml() {
        String html = "<div class=\"row\">";
        html += "<div class=\"col-xs-12\">";
        html += "<div class=\"similar-qubes\">";
        html += "<div class=\"row\">";
        html += "<div class=\"col-xs-12\">";

        html += "<p>" + context.getString(R.string.titulo_cubos_relacionados) + "</p>";

        html += "</div>";
        html += "</div>";
        html += "<div class=\"row\">";

        // After every third tile the row is closed and a new one opened. For example, 7 tiles give
        // rows of 3, 3 and 1; exactly 6 tiles leave a final empty row that the closing tags below
        // still balance.
        for (int i=0; i<cube.similar_qubes.size(); i++) {
            html += "<div class=\"col-xs-4\">";
            html += "<a href=\"custom:///gotoqube-"+cube.similar_qubes.get(i).attached_qube.id+"\">";
            html += "<img src=\""+cube.similar_qubes.get(i).attached_qube.thumbnail.getThumbUrlCrop()+"\">";
            html += "<span>"+escapeText(cube.similar_qubes.get(i).attached_qube.name)+"</span>";
            html += "</a>";
            html += "</div>";

            if ((i+1) % 3 == 0) {
                html += "</div>";
                html += "<div class=\"row\">";
            }
        }

        html += "</div>";
        html += "</div>";
        html += "</div>";
        html += "</div>";

        return html;
    }

    /**
     * Builds the template that addMessageTolist inserts client-side, using the logged-in profile.
     * With no profile it returns an empty string, and the JavaScript then prepends nothing.
     */
    private String commentHtml(){
        Profile profile =  ProfileController.getInstance(context).getProfile();
        if(profile == null){
            return "";
        }
        // The text argument closes the JavaScript string, splices in the textarea value
        // HTML-escaped by jQuery's text().html() round-trip, and reopens the string. The typed
        // comment is therefore filled in at click time, not at render time. The timestamp is the
        // moment the page was rendered.
        return commentHtml(profile.creator_user_id, profile.thumbnail, profile.name, "'+$('<div>').text($('#user-com').val()).html()+'", new Date());
    }

    /** The markup of one comment; text is HTML already. */
    private String commentHtml(int userId, String thumbnail, String name, String text, Date date){
        String commentHtmlStr = "";
        commentHtmlStr += "<div class=\"row\">";
        commentHtmlStr += "<div class=\"col-xs-12\">";
        commentHtmlStr += "<div class=\"unique-com\">";
        commentHtmlStr +=      "<div class=\"com-img\">";
        commentHtmlStr +=          "<a href=\"custom:///gotoprofile-"+userId+"\">";
        commentHtmlStr +=          "<img class=\"img-responsive comment-user-avatar\" src=\""+escapeText(thumbnail)+"\"></a>";
        commentHtmlStr +=      "</div>";
        commentHtmlStr +=      "<div class=\"unique-com-txt\">";
        commentHtmlStr +=          "<p><small><a href=\"custom:///gotoprofile-"+userId+"\">"+escapeText(name)+"</a></small><br>";
        // The date uses a day.month.year, 24-hour hours:minutes pattern in the device's time zone.
        commentHtmlStr +=          text+"<br><small>"+DateFormat.format("dd.MM.yyyy HH:mm", date).toString()+"</small></p>";
        commentHtmlStr +=      "</div>";
        commentHtmlStr +=  "</div>";
        commentHtmlStr += "</div>";
        commentHtmlStr += "</div>";
        return commentHtmlStr;
    }

    /**
     * Builds the comment section: a header with the server's total count, a hidden list of the
     * latest comments, and an input area. The header count comes from comments_count, so it can
     * exceed the number of comments actually listed.
     */
    private String commentsHtml() {
        String html = "<div class=\"row\">";
        html += "<div class=\"col-xs-12\">";
        html += "<div class=\"comments\">";
        html += "<div class=\"row\">";
        html += "<div class=\"col-xs-12\">";

        html += "<p class=\"pimg\"><img src=\"file:///android_asset/ic_comments_off.png\"/>"
                + "<span>("+cube.comments_count+")</span>"
                + "</p>";

        html += "</div>";
        html += "</div>";
        html += "<div class=\"row comments-list\">";
        html += "<div class=\"col-xs-12\">";

        html += "<div class=\"comments-list-inner\">";
        for (CommentItem comment : cube.last_comments) {
            // The comment text is escaped here because the helper inserts its text argument as-is.
            html += commentHtml(comment.user.user_id, comment.user.thumbnail, comment.user.name, escapeText(comment.text), comment.date);
        }
        html += "</div>";
        html += "<div class=\"comment-input\">";
        // The focus handler and the send link's class are the hooks that pageScripts binds to;
        // renaming them breaks commenting.
        html += "<textarea id=\"user-com\" placeholder=\"" + escapeText(context.getString(R.string.escribe_comentario)) + "\" onfocus=\"ok.resizeWebView();\"></textarea>";
        html += "<a href=\"#\" class=\"send-comment\">" + escapeText(context.getString(R.string.send)) + "</a>";
        html += "</div>";

        html += "</div>";
        html += "</div>";
        html += "</div>";
        html += "</div>";
        html += "</div>";

        return html;
    }

    private String tagsHtml() {
        String html = "<div class=\"row\">";
        html += "<div class=\"col-xs-12\">";
        html += "<div class=\"etiquetas\">";
        html += "<div class=\"row\">";
        html += "<div class=\"col-xs-12\">";

        html += "<p class=\"pimg\"><img src=\"file:///android_asset/ic_tags_off.png\"/>"
                + "<span>("+cube.tag_list.size()+")</span>"
                + "</p>";

        html += "</div>";
        html += "</div>";
        html += "<div class=\"row tags-list\">";
        html += "<div class=\"col-xs-12\">";

        html += "<ul>";
        for (int i=0; i<cube.tag_list.size(); i++) {
            html += "<li>";
            html += "<a href=\"custom:///etiqueta-"+escapeText(cube.tag_list.get(i))+"\">"+ escapeText(cube.tag_list.get(i))+"</a>";
            // A middle dot goes after each tag except the last, so 3 tags get 2 separators.
            if (i+1 < cube.tag_list.size()) {
                html += "<span>\u00b7</span>";
            }
            html += "</li>";
        }
        html += "</ul>";

        html += "</div>";
        html += "</div>";
        html += "</div>";
        html += "</div>";
        html += "</div>";

        return html;
    }

    /**
     * Each entry links by raw category id and shows the escaped full path from getCategoryPath. An
     * id that is missing from the index shows an empty label but keeps its link.
     */
    private String categoriesHtml() {
        String html = "<div class=\"row\">";
        html += "<div class=\"col-xs-12\">";
        html += "<div class=\"categories\">";
        html += "<div class=\"row\">";
        html += "<div class=\"col-xs-12\">";
        html += "<p class=\"pimg\"><img src=\"file:///android_asset/ic_categories_off.png\"/>"
                + "<span>("+cube.category_ids.size()+")</span>"
                + "</p>";
        html += "</div>";
        html += "</div>";
        html += "<div class=\"row cat-list\">";
        html += "<div class=\"col-xs-12\">";

        html += "<ul>";
        for (int i=0; i<cube.category_ids.size(); i++) {
            html += "<li>";
            html += "<a href=\"custom:///category-" + cube.category_ids.get(i) + "\">" + escapeText(getCategoryPath(cube.category_ids.get(i))) + "</a>";
            if (i + 1 < cube.category_ids.size()) {
                html += "<span>\u00b7</span>";
            }
            html += "</li>";
        }
        html += "</ul>";

        html += "</div>";
        html += "</div>";
        html += "</div>";
        html += "</div>";
        html += "</div>";

        return html;
    }

    /**
     * String.valueOf turns null into the text "null", so a missing value is shown as that word
     * rather than failing.
     */
    private static String escapeText(Object value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Walks the tree depth-first, putting children before their parent. Leaves and inner nodes
     * both end up in the map, and a later category with an id already present replaces the earlier
     * entry.
     */
    private void indexCategory(Category category, Map<Integer, Category> categoriesById) {
        if (category.children == null || category.children.isEmpty()) {
            categoriesById.put(category.id, category);
        } else {
            for (Category childCategory : category.children) {
                indexCategory(childCategory, categoriesById);
            }
            categoriesById.put(category.id, category);
        }
    }

    /**
     * Climbs from the given category through parentId links and prepends each ancestor's name. For
     * example, Pasta (id 7) under Food (id 3, no parent) gives "Food / Pasta". Each name is looked
     * up in the content language, or the device language when that setting is empty, with English
     * as a fallback. The parent chain must end in a null parentId or an unknown id; a cycle would
     * never terminate.
     */
    private String getCategoryPath(int id) {
        String path = "";

        String lang = ContentTypes.CONTENT_LANGUAGE.isEmpty() ? Locale.getDefault().getLanguage() : ContentTypes.CONTENT_LANGUAGE;

        Integer currentId = id;
        do {
            final Category category = categoriesById.get(currentId);
            // An id missing from the index stops the climb, so the path keeps whatever was built
            // so far.
            if (category == null) {
                break;
            }
            // If the starting category has no usable name, path stays empty, and the next named
            // ancestor then becomes the first segment with no separator.
            if (path.isEmpty()) {
                path = category.translations.get(lang);
                if (path == null) {
                    path = category.translations.get(Locale.ENGLISH.getLanguage());
                }
                if (path == null) {
                    path = "";
                }
            } else {
                String translation = category.translations.get(lang);
                if (translation == null) {
                    translation = category.translations.get(Locale.ENGLISH.getLanguage());
                }
                // A parent with neither translation is left out of the path.
                if (translation != null) {
                    path = translation.concat(" / ").concat(path);
                }
            }
            currentId = category.parentId;
        } while (currentId != null);
        return path;
    }


    /**
     * Wraps every block in a row and column with an h5 holding the escaped title, then appends a
     * body chosen by kind, compared case-insensitively. Some kinds return an empty string when
     * their data is incomplete, which drops the title too. Kinds with no branch keep just the
     * titled, empty block.
     */
    private String ingredientHtml(Ingredient ingredient) {
        String html = "<div class=\"row\">";

        html += "<div class=\"col-xs-12\">";
        html += "<h5>";
        if (!TextUtils.isEmpty(ingredient.title)) {
            html +=  escapeText(ingredient.title);
        }
        html += "</h5>";

        // Text ingredients are inserted as raw HTML, not escaped.
        if ("text".equalsIgnoreCase(ingredient.kind)) {
            if(!TextUtils.isEmpty(ingredient.text)) {
                html += ingredient.text;
            }
        }
        else if ("carousel".equalsIgnoreCase(ingredient.kind)) {
            // Without a local file, the images come from the first gallery whose id equals
            // element_id and which has at least one file. A null gallery list drops the whole
            // block. If no gallery matches, only the title remains.
            if (TextUtils.isEmpty(ingredient.filePath)) {
                if(cube.galleries == null) return "";
                for (GalleryItem item : cube.galleries) {
                    if (item.gallery.id == ingredient.element_id && item.gallery.file_names.size()>0) {
                        // element_id is both the carousel's DOM id and the target of its
                        // indicators and controls, so it must be unique on the page.
                        html += "<div id=\""+ingredient.element_id+"\" class=\"carousel slide\">";
                        html += "<!-- Indicators -->\n";
                        // Indicators, and the prev/next controls below, are emitted only for two
                        // or more images, since a single slide has nothing to move to.
                        if (item.gallery.file_names.size()>1) {
                            html += "<ol class=\"carousel-indicators\">\n";

                            for (int i = 0; i<item.gallery.file_names.size(); i++) {
                                if (i==0) {
                                    html += "<li data-target=\"#"+ingredient.element_id+"\" data-slide-to=\"0\" class=\"active\"></li>\n";
                                } else {
                                    html += "<li data-target=\"#"+ingredient.element_id+"\" data-slide-to=\""+i+"\"></li>\n";
                                }
                            }

                            html += "</ol>\n";
                        }

                        html += "<div class=\"carousel-inner\" role=\"listbox\">\n";

                        // Only the first slide gets the active class; Bootstrap's carousel shows
                        // nothing unless exactly one item starts active.
                        for (int i=0; i<item.gallery.file_names.size(); i++) {
                            if (i==0) {
                                html += "<div class=\"item active\">\n";
                            } else {
                                html += "<div class=\"item\">\n";
                            }
                            // An image is wrapped in a link only when its file entry has a url,
                            // and the closing tag is guarded by the same test.
                            if(!TextUtils.isEmpty(item.gallery.file_names.get(i).url)){
                                html += "<a href=\""+item.gallery.file_names.get(i).url+"\">\n";
                            }
                            html += "<img class=\"img-responsive center-block\"  src=\""+item.gallery.file_names.get(i).getMaxUrl()+"\" alt=\"\">\n";
                            if(!TextUtils.isEmpty(item.gallery.file_names.get(i).url)){
                                html += "</a>\n";
                            }
                            html += "<div class=\"carousel-caption\">\n";
                            html += "</div>";
                            html += "</div>";
                        }

                        html += "</div>";

                        if (item.gallery.file_names.size()>1) {
                            html += "<a class=\"left carousel-control\" href=\"#"+ingredient.element_id+"\" " +
                                    "role=\"button\" data-slide=\"prev\" " +
                                    "style=\"background: none !important; filter: none !important; progid:none !important;\">\n";
                            html += "<span class=\"glyphicon glyphicon-chevron-left\" aria-hidden=\"true\"></span>\n";
                            html += "<span class=\"sr-only\">Previous</span>\n";
                            html += "</a>";
                            html += "<a class=\"right carousel-control\" href=\"#"+ingredient.element_id+"\" " +
                                    "role=\"button\" data-slide=\"next\" " +
                                    "style=\"background: none !important; filter: none !important; progid:none !important;\">\n";
                            html += "<span class=\"glyphicon glyphicon-chevron-right\" aria-hidden=\"true\"></span>\n";
                            html += "<span class=\"sr-only\">Next</span>\n";
                            html += "</a>";
                        }

                        html += "</div>";

                        break;
                    }
                }
            } else {
                // A local file path renders a single static image with no slide container,
                // indicators or controls.
                html += "<div class=\"carousel-inner\" role=\"listbox\">\n";
                html += "<div class=\"item active\">\n";
                html += "<img class=\"img-responsive center-block\"  src=\"file:///"+ingredient.filePath+"\" alt=\"\">\n";
                html += "</div>";
                html += "</div>";
            }
        }
        else if ("audio".equalsIgnoreCase(ingredient.kind)) {
            // A local file takes precedence; otherwise the source is derived from text via
            // getOriginalUrl. If both are empty the whole block is dropped.
            if(TextUtils.isEmpty(ingredient.filePath) && TextUtils.isEmpty(ingredient.text)) {
                return "";
            }
            html += "<audio style=\"width:100%\" controls>";
            html += "<source src=\"";
            if(!TextUtils.isEmpty(ingredient.filePath)){
                html += "file:///"+ingredient.filePath;
            }else {
                html += ingredient.getOriginalUrl(ingredient.text);
            }
            html +="\" >";
            html += "Your browser does not support the audio element.";
            html += "</audio>";
        }
        else if ("slideshareaaa".equalsIgnoreCase(ingredient.kind)) {
                html += ingredient.configs.url;
        }
        else if ("slideshare".equalsIgnoreCase(ingredient.kind)) {
            // A scheme-relative url such as "//host/embed/1" gets "https:" prepended; a url
            // already starting with http is used as given.
            if(ingredient.configs == null || TextUtils.isEmpty(ingredient.configs.url)) {
                return "";
            }
            html += "<iframe height=\"250\" width=\"100%\" scrolling=\"no\" frameborder=\"no\" src=\"";
            if(!ingredient.configs.url.startsWith("http")){
                html += "https:";
            }
            html +=ingredient.configs.url;
            html +="\"></iframe>";
        }
        else if ("music".equalsIgnoreCase(ingredient.kind) || "slideshare".equalsIgnoreCase(ingredient.kind)) {
            // Needs both text and a configured url. The text decides the scheme for a
            // scheme-relative url: https when it mentions mixcloud.com, http otherwise.
            if(TextUtils.isEmpty(ingredient.text) || ingredient.configs == null || TextUtils.isEmpty(ingredient.configs.url)) {
                return "";
            }
            html += "<iframe height=\"250\" width=\"100%\" scrolling=\"no\" frameborder=\"no\" src=\"";
            if(!TextUtils.isEmpty(ingredient.text) && !ingredient.configs.url.startsWith("http")){
                if(ingredient.text.contains("mixcloud.com")) {
                    html += "https:";
                }else{
                    html += "http:";
                }
            }
            html += ingredient.configs.url;
            html +="\"></iframe>";
        }
        else if ("video".equalsIgnoreCase(ingredient.kind)) {
            if (!TextUtils.isEmpty(ingredient.filePath) || TextUtils.isEmpty(ingredient.text)) {
                if (!TextUtils.isEmpty(ingredient.filePath)) {
                    html += "<video preload=\"auto\" controls poster=\"file:///" + ingredient.filePath + "\">";
                } else {
                    html += "<video preload=\"auto\" controls>";
                }
                html += "<source src=\"file:///";
                // a .jpg file path is only the poster; the video itself is then in videoPath
                if (!TextUtils.isEmpty(ingredient.filePath) && !ingredient.filePath.endsWith(".jpg") || TextUtils.isEmpty(ingredient.videoPath)) {
                    html += ingredient.filePath;
                } else {
                    html += ingredient.videoPath;
                }
                html += "\"  />";
                html += "</video>";
            } else {
                // An http(s) text is embedded through the matching host's player. A host that
                // matches none of the three checks adds nothing, leaving only the title.
                if (ingredient.text.startsWith("http://") ||
                        ingredient.text.startsWith("https://")) {
                    if (ingredient.text.contains("youtu")) {
                        String[] ids;
                        // The YouTube id is the last path segment when there is no query,
                        // otherwise whatever follows "?v=", cut at the first "&". For example, a
                        // short link ending "/abc123" gives "abc123", and a watch link with
                        // "?v=abc123&t=5" also gives "abc123".
                        if (!ingredient.text.contains("?")) {
                            ids = ingredient.text.split("/");
                        } else {
                            ids = ingredient.text.split("\\?v=");
                        }
                        String id = ids[ids.length - 1];
                        if (id.contains("&")) {
                            id = id.split("&")[0];
                        }
                        html += "<iframe scrolling=\"no\" width=\"100%\" height=\"250\" frameborder=\"0\" src=\"https://www.youtube.com/embed/";
                        html += id + "\" webkitallowfullscreen mozallowfullscreen allowfullscreen></iframe>";
                    } else if (ingredient.text.contains("dailymotion")) {
                        String[] ids = ingredient.text.split("/");
                        String id = ids[ids.length - 1];
                        // A Dailymotion id is the last path segment up to its first underscore, so
                        // "x7abc_some-title" gives "x7abc".
                        id = id.split("_")[0];
                        html += "<iframe frameborder=\"0\" width=\"100%\" height=\"250\" src=\"https://www.dailymotion.com/embed/video/";
                        html += id + "\" webkitallowfullscreen mozallowfullscreen allowfullscreen></iframe>";
                    } else if (ingredient.text.contains("vimeo")) {
                        String[] ids = ingredient.text.split("/");
                        String id = ids[ids.length - 1];
                        html += "<iframe width=\"100%\" height=\"250\" frameborder=\"0\" ";
                        html += "src=\"https://player.vimeo.com/video/";
                        html += id + "\" webkitallowfullscreen mozallowfullscreen allowfullscreen></iframe>";
                    }
                } else {

                    // Any other text becomes a native video sourced through getOriginalUrl. A
                    // configured url supplies a poster through a conversion endpoint asking for at
                    // most 1024 by 1024; failing that, a local file serves as the poster.
                    if (ingredient.configs != null && !TextUtils.isEmpty(ingredient.configs.url)) {
                        html += "<video preload=\"auto\" controls poster=\"" +
                                String.format("https://cdn.platform.example/api/file/%s/convert?w=1024&h=1024&fit=max", ingredient.configs.url) + "\">";
                    } else {
                        if (!TextUtils.isEmpty(ingredient.filePath)) {
                            html += "<video preload=\"auto\" controls poster=\"file:///" + ingredient.filePath + "\">";
                        } else {
                            html += "<video preload=\"auto\" controls>";
                        }
                    }

                    html += "<source src=\"" + ingredient.getOriginalUrl(ingredient.text) + "\"  />";

                    html += "</video>";
                }
            }
        }
        else if ("rrss".equalsIgnoreCase(ingredient.kind)) {
            if(TextUtils.isEmpty(ingredient.text)) {
                return "";
            }
            // The text must be valid JSON, or Gson's parser throws and rendering fails. A value
            // that is not an array produces an empty container.
            JsonElement element = new JsonParser().parse(ingredient.text);
            html += "<div class=\"rrss-container\">";
            if(element.isJsonArray()){
                JsonArray jsonArray = element.getAsJsonArray();
                for(int i = 0; i< jsonArray.size();i++){
                    // Each element must be a JSON primitive; getAsString throws for an object,
                    // array or null element. The string is used unescaped as the link target.
                    String rrss = jsonArray.get(i).getAsString();
                    html += "<div class=\"user-links\">"
                            +"<a class=\"fa-stack user-links__icon\" href=\""+rrss+"\">";

                    if(rrss.startsWith("https://twitter.com") ||
                            rrss.startsWith("https://www.twitter.com") ||
                            rrss.startsWith("http://twitter.com") ||
                            rrss.startsWith("http://www.twitter.com") ||
                            rrss.startsWith("twitter.com") ||
                            rrss.startsWith("www.twitter.com")
                            ){
                        html += "<i class=\"fa fa-stack-2x icon-twitter\"></i>";
                    }else if(rrss.startsWith("https://facebook.com") ||
                            rrss.startsWith("https://www.facebook.com") ||
                            rrss.startsWith("http://facebook.com") ||
                            rrss.startsWith("http://www.facebook.com") ||
                            rrss.startsWith("facebook.com") ||
                            rrss.startsWith("www.facebook.com")
                            ){
                        html += "<i class=\"fa fa-stack-2x icon-facebook\"></i>";
                    }else if(rrss.startsWith("https://linkedin.com") ||
                            rrss.startsWith("https://www.linkedin.com") ||
                            rrss.startsWith("http://linkedin.com") ||
                            rrss.startsWith("http://www.linkedin.com") ||
                            rrss.startsWith("linkedin.com") ||
                            rrss.startsWith("www.linkedin.com")
                            ){
                        html += "<i class=\"fa fa-stack-2x icon-linkedin\"></i>";
                    }else if(rrss.startsWith("https://instagram.com") ||
                            rrss.startsWith("https://www.instagram.com") ||
                            rrss.startsWith("http://instagram.com") ||
                            rrss.startsWith("http://www.instagram.com") ||
                            rrss.startsWith("instagram.com") ||
                            rrss.startsWith("www.instagram.com")
                            ){
                        html += "<i class=\"fa fa-stack-2x icon-instagram\"></i>";
                    }else if(rrss.startsWith("https://pinterest.com") ||
                            rrss.startsWith("https://www.pinterest.com") ||
                            rrss.startsWith("http://pinterest.com") ||
                            rrss.startsWith("http://www.pinterest.com") ||
                            rrss.startsWith("pinterest.com") ||
                            rrss.startsWith("www.pinterest.com")
                            ){
                        html += "<i class=\"fa fa-stack-2x icon-pinterest\"></i>";
                    }else if(rrss.startsWith("https://flickr.com") ||
                            rrss.startsWith("https://www.flickr.com") ||
                            rrss.startsWith("http://flickr.com") ||
                            rrss.startsWith("http://www.flickr.com") ||
                            rrss.startsWith("flickr.com")||
                            rrss.startsWith("www.flickr.com")
                            ){
                        html += "<i class=\"fa fa-stack-2x icon-flickr\"></i>";
                    }else if(rrss.startsWith("https://tumblr.com") ||
                            rrss.startsWith("https://www.tumblr.com") ||
                            rrss.startsWith("http://tumblr.com") ||
                            rrss.startsWith("http://www.tumblr.com") ||
                            rrss.startsWith("tumblr.com")||
                            rrss.startsWith("www.tumblr.com")
                            ){
                        html += "<i class=\"fa fa-stack-2x icon-tumblr\"></i>";
                    }else if(rrss.startsWith("https://youtube.com") ||
                            rrss.startsWith("https://www.youtube.com") ||
                            rrss.startsWith("http://youtube.com") ||
                            rrss.startsWith("http://www.youtube.com") ||
                            rrss.startsWith("youtube.com") ||
                            rrss.startsWith("www.youtube.com") ||
                            rrss.startsWith("https://youtu.be") ||
                            rrss.startsWith("https://www.youtu.be") ||
                            rrss.startsWith("http://youtu.be") ||
                            rrss.startsWith("http://www.youtu.be") ||
                            rrss.startsWith("youtu.be") ||
                            rrss.startsWith("www.youtu.be")
                            ){
                        html += "<i class=\"fa fa-stack-2x icon-youtube\"></i>";
                    }else if(rrss.startsWith("https://plus.google.com") ||
                            rrss.startsWith("https://plus.google.com") ||
                            rrss.startsWith("plus.google.com")
                            ){
                        html += "<i class=\"fa fa-stack-2x icon-google-plus\"></i>";
                    } else if(rrss.startsWith("https://www.platform.example") ||
                            rrss.startsWith("https://platform.example") ||
                            rrss.startsWith("http://platform.example") ||
                            rrss.startsWith("http://www.platform.example") ||
                            rrss.startsWith("platform.example")
                            ){
                        html += "<i class=\"fa fa-stack-2x icon-google-plus\"></i>";
                    }else{
                        html += "<i class=\"fa fa-stack-2x icon-link\"></i>";
                    }

                    html += "</a></div>";
                }
            }
            html += "</div>";
        }
        else if ("related-qubes".equalsIgnoreCase(ingredient.kind)) {
            // Renders the first listing whose id equals element_id and which has cubes, in the
            // same three-per-row grid as similarQubesHtml. A null listing collection drops the
            // block; with no match, an empty listings div remains.
            if(cube.listings == null) return "";
            html += "<div class=\"listings\">";
            for (ListingItems items : cube.listings) {
                if (items.listing.id == ingredient.element_id && items.listing.qubes.size()>0) {
                    html += "<div class=\"row\">";
                    for (int i=0; i<items.listing.qubes.size(); i++) {
                        html += "<div class=\"col-xs-4\">";
                        html += "<a style=\"display:block\" href=\"custom:///gotoqube-"+items.listing.qubes.get(i).attached_qube.id+"\">";
                        html += "<img src=\""+items.listing.qubes.get(i).attached_qube.thumbnail.getThumbUrlCrop()+"\">";
                        html += "<span>"+escapeText(items.listing.qubes.get(i).attached_qube.name)+"</span>";
                        html += "</a>";
                        html += "</div>";

                        if ((i+1) % 3 == 0) {
                            html += "</div>";
                            html += "<div class=\"row\">";
                        }
                    }
                    html += "</div>";
                    break;
                }
            }
            html += "</div>";
        } else if ("banner".equalsIgnoreCase(ingredient.kind)) {
            // A banner without a configured asset is dropped entirely.
            if(ingredient.configs == null || ingredient.configs.asset == null) return "";

            String link = ingredient.configs.url;

            if (!TextUtils.isEmpty(link)) {
                if (!link.contains("http")) {
                    link = "http://"+link;
                }
                html += "<a href=\""+link+"\">\n";
            }

            html += "<img class=\"img-responsive center-block\"  src=\""+ingredient.configs.asset.getMaxUrl()+"\" alt=\"\">\n";
            if (!TextUtils.isEmpty(link)) {
                html += "</a>\n";
            }
        } else if ("google_map".equalsIgnoreCase(ingredient.kind)) {
            // Map and form ingredients carry ready-made embed markup in text, which is inserted
            // unescaped.
            html += ingredient.text;
        } else if ("google_form".equalsIgnoreCase(ingredient.kind)) {
            html += ingredient.text;
        }

        // Closes the column and row opened at the top, so every branch that does not return early
        // yields balanced wrapper tags.
        html += "</div>";

        html += "</div>";



        return html;
    }

}
