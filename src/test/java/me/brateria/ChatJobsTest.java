/*
 * Drives a scripted server through chat scenarios and checks the text lines it prints. Each line
 * starts with a bracketed name such as [Bob], [Alice] or [CONSOLE] for whoever received it, or
 * [papi] for a placeholder result. Tests change behaviour by editing config files and running ec
 * reload, by granting or removing permissions, and by moving players between groups. They then
 * send chat and wait before reading the output. The chat checks match fragments of the MiniMessage
 * text each receiver got, covering formats, hover and click on names, styles, tags, mentions,
 * markdown, emojis, completion, the word filter and placeholders.
 */
package me.brateria;

import static me.brateria.TestServer.assertNotPrinted;
import static me.brateria.TestServer.assertPrinted;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Chat formats, styles, tags, mentions, markdown, emojis, completion, filter, placeholders. */
class ChatJobsTest {
    /**
     * Each test gets its own empty data folder, so config edits in one test never reach another.
     */
    @TempDir
    Path folder;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        // Every test starts with Alice and Bob online.
        server = new TestServer(folder).start();
        server.run("join Alice", "join Bob");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    @Test
    void groupFormatWithHoverAndClickOnTheName() throws Exception {
        server.run("group Bob admin");
        List<String> chat = server.run("chat Alice hi", "chat Bob hello", "wait 2");
        // Bob receives Alice's line in the default format, with the configured hover lines and a
        // click that suggests a message to her; the console copy of Bob's own line shows the admin
        // group's format.
        assertPrinted(chat, "[Bob] <gray><click:suggest_command:'/msg Alice '><hover:show_text:'<gold>Alice</gold><br><gray>Click to message'>Alice</hover></click></gray><dark_gray>:</dark_gray> hi");
        assertPrinted(chat, "[CONSOLE] <red>[Admin]</red> <gold>", ">Bob</hover></click></gold><dark_gray> »</dark_gray> hello");
        // Player text is never parsed as MiniMessage.
        assertPrinted(server.run("chat Alice <red>x", "wait 2"), "[Bob]", "</dark_gray> \\<red>x");

        // Swaps the default format entry for a mod one, so after the reload Alice's line has no
        // group format and matches the built-in "<player>: <message>", losing the gray name and
        // colon.
        server.edit("config.yml", "  default: \"<tag><gray><player></gray><dark_gray>:</dark_gray> <message>\"\n",
                "  mod: \"<aqua>[Mod]</aqua> <player>: <yellow><message></yellow>!\"\n");
        server.run("ec reload");
        assertPrinted(server.run("chat Alice still here", "wait 2"), "[Bob]", "Alice</hover></click>: still here");
        // A tag open where the message starts styles the message and closes after it.
        assertPrinted(server.run("group Bob mod", "chat Bob wrapped text", "wait 2"), "[Alice] <aqua>[Mod]</aqua> ",
                ">Bob</hover></click>: <yellow>wrapped text</yellow>!");
    }

    @Test
    void stylesListSetClearAndReplaceTheGroupFormat() {
        // As admin, Alice is offered fancy but not vip, which needs brateria.style.vip, as the
        // last step shows.
        List<String> list = server.run("group Alice admin", "chat Alice /ec style");
        assertPrinted(list, "[Alice] <yellow>- fancy");
        assertNotPrinted(list, "- vip");
        assertPrinted(server.run("chat Alice /ec style fancy"), "[Alice] <green>Your chat style is now fancy.");
        List<String> styled = server.run("chat Alice styled", "wait 2");
        // The style's own format replaces the admin group format entirely: its name colour wraps
        // the hover-and-click name and its message colour comes before the message.
        assertPrinted(styled, "[Bob] <light_purple>✦</light_purple> <light_purple>", ">Alice</hover></click></light_purple> <dark_gray>»</dark_gray> <aqua>styled");
        assertNotPrinted(styled, "[Admin]");
        assertPrinted(server.run("chat Alice /ec style nope"), "[Alice] <red>Unknown style. Available: ");
        assertPrinted(server.run("chat Alice /ec style clear"), "[Alice] <green>Your chat style was cleared.");
        // Clearing the style brings the admin group format back.
        assertPrinted(server.run("chat Alice plain", "wait 2"), "[Bob] <red>[Admin]</red>");
        assertPrinted(server.run("perm Alice brateria.style.vip", "chat Alice /ec style vip"), "Your chat style is now vip.");
    }

    @Test
    void tagsListSetShowAndClear() {
        List<String> list = server.run("chat Alice /ec tag");
        // The list counts three tags and shows no raw braces, so the tag entries are filled in
        // before they are printed.
        assertPrinted(list, "[Alice] <gold>Available tags (3):</gold> <yellow>", "builder");
        assertNotPrinted(list, "{");
        assertPrinted(server.run("chat Alice /ec tag builder"), "[Alice] <green>Your tag is now builder.");
        // The chosen tag's text leads Alice's line, ahead of her gray name.
        assertPrinted(server.run("chat Alice hi", "wait 2"), "[Bob] <green>[Builder]</green> <gray>");
        assertPrinted(server.run("chat Alice /ec tag vip"), "[Alice] <red>The tag vip is not available to you. Available: ");
        assertPrinted(server.run("perm Alice brateria.tag.vip", "chat Alice /ec tag vip"), "Your tag is now vip.");
        assertPrinted(server.run("chat Alice /ec tag clear"), "[Alice] <green>Your tag was removed.");
        // With the tag removed, the line starts straight at the name.
        assertPrinted(server.run("chat Alice hi", "wait 2"), "[Bob] <gray><click");
        // Running it takes the permission that help and completion offer it for.
        assertPrinted(server.run("unperm Alice brateria.command.tag", "chat Alice /ec tag"), "You don't have permission to use tags.");
    }

    @Test
    void customTagSets() {
        assertPrinted(server.run("chat Alice /ec custom_tag"), "[Alice] <gold>Custom tag sets (3):</gold> <yellow>", "example");
        assertPrinted(server.run("chat Alice /ec custom_tag example"), "[Alice] <gold>Tags in example (1):</gold> <yellow>star");
        assertPrinted(server.run("chat Alice /ec custom_tag example star"), "[Alice] <green>Your example tag is now star.");
        // The raw placeholder for a set returns the key of the tag chosen in it.
        assertPrinted(server.run("papi Alice %brateria_raw_tags_example%"), "[papi] star");
        // Only star was listed to Alice for this set, so heart is refused.
        assertPrinted(server.run("chat Alice /ec custom_tag example heart"), "The tag heart of example is not available to you.");
        assertPrinted(server.run("chat Alice /ec custom_tag example remove"), "[Alice] <green>Your example tag was removed.");
        assertPrinted(server.run("chat Alice /ec custom_tag nope"), "[Alice] <red>There is no tag set nope. Sets: ");
        assertPrinted(server.run("unperm Alice brateria.command.customtag", "chat Alice /ec custom_tag"), "You don't have permission to use tags.");
    }

    @Test
    void mentionsHighlightSoundAndNameTheSender() throws Exception {
        // Two senders chatting at once: every mention names its own sender.
        server.run("join Carol");
        // Interleaves 100 messages from two senders before a single wait, then searches all
        // output, so each mention's hover and click must carry the sender of that same message.
        for (int i = 0; i < 50; i++) {
            server.run("chat Alice a" + i + " @Bob", "chat Carol c" + i + " @Bob");
        }
        server.run("wait 5");
        for (int i = 0; i < 50; i++) {
            assertPrinted(server.all(), "[Bob]", "</dark_gray> a" + i + " <bold>", "<click:suggest_command:'/msg Alice '><hover:show_text:'<yellow>Alice mentioned you'>@Bob");
            assertPrinted(server.all(), "[Bob]", "</dark_gray> c" + i + " <bold>", "<click:suggest_command:'/msg Carol '><hover:show_text:'<yellow>Carol mentioned you'>@Bob");
        }

        List<String> chat = server.run("chat Alice hi @Bob", "wait 2");
        // Only the mentioned player hears the sound and sees the highlight; Alice's own copy stays
        // plain and silent.
        assertPrinted(chat, "[Bob] sound minecraft:ui.hud.bubble_pop 1.0 1.0");
        assertPrinted(chat, "[Bob]", "hi <bold><yellow><click:suggest_command:'/msg Alice '><hover:show_text:'<yellow>Alice mentioned you'>@Bob");
        assertPrinted(chat, "[Alice]", "</dark_gray> hi @Bob");
        assertNotPrinted(chat, "[Alice] sound");
        // A message split into parts by an emoji keeps its text around the highlighted mention.
        assertPrinted(server.run("chat Alice hey @Bob :smile: bye", "wait 2"), "[CONSOLE]", "</dark_gray> hey <bold><yellow>", "@Bob</hover></click></yellow></bold> 😄 bye");

        // ALL mode of the admin group: the whole message is highlighted, the name part is not.
        List<String> all = server.run("group Bob admin", "chat Alice look @bob here", "wait 2");
        // Matching ignores case, since @bob is highlighted; the name part keeps its gray,
        // unhighlighted click while the aqua highlight covers the whole message.
        assertPrinted(all, "[Bob] <gray><click:suggest_command:'/msg Alice '>", "<aqua><click:suggest_command:'/msg Alice '><hover:show_text:'<yellow>Alice mentioned you'>look @bob here");

        // Before Alice joins the owner group, @everyone plays no sound for anyone.
        assertNotPrinted(server.run("chat Alice @everyone", "wait 2"), "sound");
        // A player who is offline is not mentioned.
        List<String> offline = server.run("chat Alice hi @Dave", "wait 2");
        assertPrinted(offline, "[CONSOLE]", "</dark_gray> hi @Dave");
        assertNotPrinted(offline, "sound");
        List<String> everyone = server.run("group Alice owner", "chat Alice @everyone", "wait 2");
        // As owner, her @everyone plays the experience orb sound at pitch 1.3 for Bob.
        assertPrinted(everyone, "[Bob] sound minecraft:entity.experience_orb.pickup 1.0 1.3");

        // A group without a sound subsection: the mention shows, with no sound, and the broadcast goes on.
        server.edit("config.yml", "    sound:\n      enabled: true\n      sound: \"minecraft:block.note_block.pling\"\n", "    unused:\n");
        List<String> silent = server.run("ec reload", "chat Carol yo @Bob", "wait 2");
        // The highlight still names Carol, and the console copy shows the broadcast went through.
        assertPrinted(silent, "[Bob]", "<aqua><click:suggest_command:'/msg Carol '>");
        assertPrinted(silent, "[CONSOLE]", "</dark_gray> yo <bold>");
        assertNotPrinted(silent, "[Bob] sound");
        // Without a mentions section, the default settings apply.
        server.edit("config.yml", "\nmentions:\n", "\nunused_mentions:\n");
        assertPrinted(server.run("ec reload", "chat Carol yo @Bob", "wait 2"), "[Bob] sound minecraft:ui.hud.bubble_pop 1.0 1.0");
    }

    @Test
    void markdownOnlyWithPermission() {
        // Without brateria.markdown the asterisks stay literal.
        assertPrinted(server.run("chat Alice **bold** *it*", "wait 2"), "[Bob]", "</dark_gray> **bold** *it*");
        assertPrinted(server.run("perm Alice brateria.markdown", "chat Alice **bold** *it* ~~no~~", "wait 2"), "[Bob]",
                "</dark_gray> <bold>bold</bold> <italic>it</italic> <strikethrough>no");
    }

    @Test
    void markdownEscapesUnclosedDelimitersAndCap() throws Exception {
        server.run("perm Alice brateria.markdown");
        // Escaped asterisks stay as text and the unmatched *b and ~~c are left alone; each
        // backslash the player typed comes out escaped as two.
        assertPrinted(server.run("chat Alice \\*a\\* *b ~~c", "wait 2"), "[Bob]", "</dark_gray> \\\\*a\\\\* *b ~~c");
        // Nested sections; the player's own tags stay text.
        assertPrinted(server.run("chat Alice **a ~~b~~ c** <red>d", "wait 2"), "[Bob]",
                "</dark_gray> <bold>a <strikethrough>b</strikethrough> c</bold> \\<red>d");
        server.edit("markdown.yml", "allow_nested: true", "allow_nested: false");
        // With nesting off, "**a***b*" splits into a bold a followed by an italic b.
        assertPrinted(server.run("ec reload", "chat Alice **a***b*", "wait 2"), "[Bob]", "</dark_gray> <bold>a</bold><italic>b");
        server.edit("markdown.yml", "max_per_message: 10", "max_per_message: 1");
        // A cap of one section leaves the second **b** literal.
        assertPrinted(server.run("ec reload", "chat Alice **a** **b**", "wait 2"), "[Bob]", "</dark_gray> <bold>a</bold> **b**");
    }

    @Test
    void emojisReplaceListAndReload() {
        List<String> chat = server.run("chat Alice :smile: <3 :star:", "wait 2");
        // The <3 becomes a red heart, while :star: stays as text until Alice holds
        // brateria.emoji.star.
        assertPrinted(chat, "[Bob]", "</dark_gray> 😄 <red>❤</red> :star:");
        assertPrinted(server.run("perm Alice brateria.emoji.star", "chat Alice :star:", "wait 2"), "[Bob]", "</dark_gray> ⭐");

        List<String> list = server.run("chat Bob /emoji");
        assertPrinted(list, "[Bob] <gold>Available Emojis:");
        assertPrinted(list, "[Bob] <gray>― Faces ―");
        // Each listed emoji suggests its shortcode on click and shows its aliases on hover.
        assertPrinted(list, "[Bob] <click:suggest_command:':smile:'><hover:show_text:'<yellow>:smile:</yellow><gray>, </gray><yellow>:)'>😄");
        // A locked emoji is still listed, with the permission it needs in its hover.
        assertPrinted(list, "<hover:show_text:'<red>Locked: Requires brateria.emoji.star'>⭐");
        assertPrinted(server.run("chat Bob /ec emoji list"), "[Bob] <gold>Available Emojis:");
        // Bob lacks the reload permission, while the console may run it.
        assertPrinted(server.run("chat Bob /ec emoji reload"), "[Bob] <red>You don't have permission");
        assertPrinted(server.run("ec emoji reload"), "[CONSOLE] <green>Emoji settings reloaded!");
        assertPrinted(server.run("ec emoji display"), "[CONSOLE] <green>Emoji display settings reloaded!");
    }

    @Test
    void chatTabCompletion() {
        // Bob's completion list, including :smile:, is already in the output before any tab
        // request is made.
        assertPrinted(server.all(), "[Bob] completions: ", ":smile:");
        assertPrinted(server.run("tab Alice hi @B"), "[Alice] tab: @Bob");
        List<String> emoji = server.run("tab Alice look :sm");
        assertPrinted(emoji, "[Alice] tab: :smile:");
        assertPrinted(emoji, "[Alice] completions: :smile:");
        // Completion also covers ec subcommands.
        assertPrinted(server.run("tab Alice /ec st"), "[Alice] tab: style");
    }

    @Test
    void wordFilterCensorsTellsStaffAndRespectsBypass() {
        // Bob holds the notify permission, so he gets the staff report with both the original and
        // the censored text; each blocked word becomes one asterisk per letter.
        List<String> chat = server.run("perm Bob brateria.notify.filter", "chat Alice oh darn it", "wait 2");
        assertPrinted(chat, "[Alice] <red>Your message contained a blocked word and was censored.");
        assertPrinted(chat, "[Bob] <gray>[Filter] Alice: oh darn it -> oh **** it");
        assertPrinted(chat, "[Bob]", "</dark_gray> oh **** it");
        assertPrinted(server.run("perm Alice brateria.bypass.wordfilter", "chat Alice darn", "wait 2"), "[Bob]", "</dark_gray> darn");
    }

    @Test
    void wordFilterMatchingSettings() throws Exception {
        // With the shipped settings, exact and case-insensitive, darnit is left alone and DARN is
        // censored.
        assertPrinted(server.run("chat Alice darnit DARN", "wait 2"), "[Bob]", "</dark_gray> darnit ****");
        server.edit("banned_words.yml", "exact_match: true", "exact_match: false", "case_sensitive: false", "case_sensitive: true");
        // With substring, case-sensitive matching, the darn inside darnit is censored and DARN is
        // not.
        assertPrinted(server.run("ec filter reload", "chat Alice darnit DARN", "wait 2"), "[Bob]", "</dark_gray> ****it DARN");
    }

    @Test
    void placeholders() {
        server.run("chat Alice /ec tag builder");
        // Each papi line joins four placeholders with |, and the expected values follow that
        // order.
        List<String> values = server.run("papi Alice %brateria_tag%|%brateria_raw_tag%|%brateria_has_tag_vip%|%brateria_has_tag_member%",
                "papi Alice %brateria_tags_ranks%|%brateria_raw_tags_ranks%|%brateria_has_custom_tag_example_star%|%brateria_has_custom_tag_ranks_veteran%");
        // The §a and §r are legacy colour codes; Alice owns member but not vip.
        assertPrinted(values, "[papi] §a[Builder]§r |builder|Unowned|Owned");
        // In the ranks set Alice has novice but not veteran, and the example set's star counts as
        // owned.
        assertPrinted(values, "[papi] §7[Novice]|novice|Owned|Unowned");
    }
}
