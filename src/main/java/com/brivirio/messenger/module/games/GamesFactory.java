/*
 * Supplies the fixed catalogue of browser games that the games grid shows. build creates a new
 * ArrayList on every call and adds forty Game entries in a set order, which becomes the order of
 * the grid cells because the adapter reads items back by position. Each entry gets three strings:
 * a display name, a .jpg image address and an address to play the game. The adapter later reads a
 * title, a preview address and a game address back from each Game. The list exists only in code,
 * with no lookup or caching.
 */
package com.brivirio.messenger.module.games;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only a static method and no state, so every call, from any thread, gets its own list.
 */
public final class GamesFactory {

    /**
     * Returns a mutable list that the caller owns. Changing it does not affect later calls,
     * because each call starts from an empty list. The result is never null or empty.
     */
    public static List<Game> build() {
        final List<Game> gameList = new ArrayList<>();
        // Position 0, the first cell in the grid. Every entry below passes its strings in the same
        // order: name, image address, play address.
        gameList.add(new Game("Candy Bubble", "https://img.cdn.famobi.com/portal/html5games/images/tmp/CandyBubble_Teaser.jpg", "https://play.famobi.com/candy-bubble/AFFILIATE_ID"));
        gameList.add(new Game("Fruita Crush", "https://img.cdn.famobi.com/portal/html5games/images/tmp/FruitaCrushTeaser.jpg", "https://play.famobi.com/fruita-crush/AFFILIATE_ID"));
        gameList.add(new Game("Drift Cup Racing", "https://img.cdn.famobi.com/portal/html5games/images/tmp/DriftCupRacingTeaser.jpg", "https://play.famobi.com/drift-cup-racing/AFFILIATE_ID"));
        gameList.add(new Game("Pirates! The Match-3", "https://img.cdn.famobi.com/portal/html5games/images/tmp/PiratesTheMatch3Teaser.jpg", "https://play.famobi.com/pirates-the-match-3/AFFILIATE_ID"));
        gameList.add(new Game("Shards", "https://img.cdn.famobi.com/portal/html5games/images/tmp/ShardsTeaser.jpg", "https://play.famobi.com/shards/AFFILIATE_ID"));
        gameList.add(new Game("Burnin Rubber", "https://img.cdn.famobi.com/portal/html5games/images/tmp/BurninRubber_Teaser.jpg", "https://play.famobi.com/burnin-rubber/AFFILIATE_ID"));
        gameList.add(new Game("Jungle Run", "https://img.cdn.famobi.com/portal/html5games/images/tmp/JungleRunTeaser.jpg", "https://play.famobi.com/jungle-run/AFFILIATE_ID"));
        // Here the display name and the last path segment of the play address differ, so one
        // cannot be rebuilt from the other; keep them as separate strings when editing.
        gameList.add(new Game("Elsa Bubble Shooter", "https://img.cdn.famobi.com/portal/html5games/images/tmp/ElsaBubbleShooterTeaser.jpg", "https://play.famobi.com/disney-bubbles/AFFILIATE_ID"));
        gameList.add(new Game("Tower Rush", "https://img.cdn.famobi.com/portal/html5games/images/tmp/TowerRushTeaser.jpg", "https://play.famobi.com/tower-rush/AFFILIATE_ID"));
        gameList.add(new Game("Euro Soccer Sprint", "https://img.cdn.famobi.com/portal/html5games/images/tmp/EuroSoccerSprintTeaser.jpg", "https://play.famobi.com/euro-soccer-sprint/AFFILIATE_ID"));
        gameList.add(new Game("Pizza Ninja 3", "https://img.cdn.famobi.com/portal/html5games/images/tmp/PizzaNinja3Teaser.jpg", "https://play.famobi.com/pizza-ninja-3/AFFILIATE_ID"));
        gameList.add(new Game("Running Jack", "https://img.cdn.famobi.com/portal/html5games/images/tmp/RunningJackTeaser.jpg", "https://play.famobi.com/running-jack/AFFILIATE_ID"));
        // A purely numeric name is still passed as a string, and the adapter shows it as text.
        gameList.add(new Game("2048", "https://img.cdn.famobi.com/portal/html5games/images/tmp/2048Teaser.jpg", "https://play.famobi.com/2048/AFFILIATE_ID"));
        gameList.add(new Game("Solitaire Classic", "https://img.cdn.famobi.com/portal/html5games/images/tmp/SolitaireClassicTeaser.jpg", "https://play.famobi.com/solitaire-classic/AFFILIATE_ID"));
        gameList.add(new Game("Sudoku Classic", "https://img.cdn.famobi.com/portal/html5games/images/tmp/SudokuClassicTeaser.jpg", "https://play.famobi.com/sudoku-classic/AFFILIATE_ID"));
        gameList.add(new Game("Mahjong Classic", "https://img.cdn.famobi.com/portal/html5games/images/tmp/MahjongClassicTeaser.jpg", "https://play.famobi.com/mahjong-classic/AFFILIATE_ID"));
        gameList.add(new Game("Sea Battleship", "https://img.cdn.famobi.com/portal/html5games/images/tmp/SeaBattleshipTeaser.jpg", "https://play.famobi.com/sea-battleship/AFFILIATE_ID"));
        gameList.add(new Game("Checkers Classic", "https://img.cdn.famobi.com/portal/html5games/images/tmp/CheckersClassicTeaser.jpg", "https://play.famobi.com/checkers-classic/AFFILIATE_ID"));
        gameList.add(new Game("Chess Classic", "https://img.cdn.famobi.com/portal/html5games/images/tmp/ChessClassicTeaser.jpg", "https://play.famobi.com/chess-classic/AFFILIATE_ID"));
        // As above, the name and the play address segment do not match word for word; each string
        // must be kept exactly as it is.
        gameList.add(new Game("Civilizations Wars Master Edition", "https://img.cdn.famobi.com/portal/html5games/images/tmp/CivilizationsWarsMasterEditionTeaser.jpg", "https://play.famobi.com/civilizations-wars-all-stars/AFFILIATE_ID"));
        // This image file name has an underscore before .jpg, unlike its neighbours; it has to
        // match the file name on the image host exactly.
        gameList.add(new Game("4 In A Row", "https://img.cdn.famobi.com/portal/html5games/images/tmp/4InARowTeaser_.jpg", "https://play.famobi.com/4-in-a-row/AFFILIATE_ID"));
        gameList.add(new Game("Traffic", "https://img.cdn.famobi.com/portal/html5games/images/tmp/TrafficTeaser.jpg", "https://play.famobi.com/traffic/AFFILIATE_ID"));
        gameList.add(new Game("Endless Truck", "https://img.cdn.famobi.com/portal/html5games/images/tmp/EndlessTruckTeaser.jpg", "https://play.famobi.com/endless-truck/AFFILIATE_ID"));
        gameList.add(new Game("Circle Rush", "https://img.cdn.famobi.com/portal/html5games/images/tmp/CircleRushTeaser.jpg", "https://play.famobi.com/circle-rush/AFFILIATE_ID"));
        // Names may carry punctuation; the adapter sets them as text unchanged.
        gameList.add(new Game("1212!", "https://img.cdn.famobi.com/portal/html5games/images/tmp/1212Teaser.jpg", "https://play.famobi.com/1212/AFFILIATE_ID"));
        gameList.add(new Game("Pirates of Islets", "https://img.cdn.famobi.com/portal/html5games/images/tmp/PiratesOfIsletsTeaser.jpg", "https://play.famobi.com/pirates-of-islets/AFFILIATE_ID"));
        gameList.add(new Game("Street Ball Star", "https://img.cdn.famobi.com/portal/html5games/images/tmp/StreetBallStarTeaser.jpg", "https://play.famobi.com/street-ball-star/AFFILIATE_ID"));
        gameList.add(new Game("Sparkle 2", "https://img.cdn.famobi.com/portal/html5games/images/tmp/Sparkle2Teaser.jpg", "https://play.famobi.com/sparkle-2/AFFILIATE_ID"));
        gameList.add(new Game("Stick Freak", "https://img.cdn.famobi.com/portal/html5games/images/tmp/StickFreakTeaser.jpg", "https://play.famobi.com/stick-freak/AFFILIATE_ID"));
        gameList.add(new Game("Ojello", "https://img.cdn.famobi.com/portal/html5games/images/tmp/OjelloTeaser.jpg", "https://play.famobi.com/ojello/AFFILIATE_ID"));
        gameList.add(new Game("Yeti Sensation", "https://img.cdn.famobi.com/portal/html5games/images/tmp/YetiSensationTeaser.jpg", "https://play.famobi.com/yeti-sensation/AFFILIATE_ID"));
        gameList.add(new Game("Tower Mania", "https://img.cdn.famobi.com/portal/html5games/images/tmp/TowerManiaTeaser.jpg", "https://play.famobi.com/tower-mania/AFFILIATE_ID"));
        gameList.add(new Game("Timber Guy", "https://img.cdn.famobi.com/portal/html5games/images/tmp/TimberGuyTeaser.jpg", "https://play.famobi.com/timber-guy/AFFILIATE_ID"));
        gameList.add(new Game("Multisquare", "https://img.cdn.famobi.com/portal/html5games/images/tmp/MultisquareTeaser.jpg", "https://play.famobi.com/multisquare/AFFILIATE_ID"));
        gameList.add(new Game("BotsBoomBang", "https://img.cdn.famobi.com/portal/html5games/images/tmp/BotsBoomBangTeaser.jpg", "https://play.famobi.com/bots-boom-bang/AFFILIATE_ID"));
        gameList.add(new Game("Jewels Mania", "https://img.cdn.famobi.com/portal/html5games/images/tmp/JewelsManiaTeaser.jpg", "https://play.famobi.com/jewels-mania/AFFILIATE_ID"));
        gameList.add(new Game("Jump with Justin", "https://img.cdn.famobi.com/portal/html5games/images/tmp/JumpWithJustinTeaser.jpg", "https://play.famobi.com/jump-with-justin/AFFILIATE_ID"));
        gameList.add(new Game("Blackjack Bet", "https://img.cdn.famobi.com/portal/html5games/images/tmp/BlackJackBetTeaser.jpg", "https://play.famobi.com/blackjack-bet/AFFILIATE_ID"));
        gameList.add(new Game("Blowman", "https://img.cdn.famobi.com/portal/html5games/images/tmp/BlowmanTeaser.jpg", "https://play.famobi.com/blowman/AFFILIATE_ID"));
        // Position 39, the last of the forty entries; a game added after it appears at the end of
        // the grid.
        gameList.add(new Game("Prism", "https://img.cdn.famobi.com/portal/html5games/images/tmp/PrismTeaser.jpg", "https://play.famobi.com/prism/AFFILIATE_ID"));
        // The list is complete before it is returned, so the adapter has all forty items from its
        // first layout.
        return gameList;
    }

}
