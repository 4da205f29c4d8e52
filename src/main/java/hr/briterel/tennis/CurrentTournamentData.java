/*
 * Holds one eight-player knockout tournament and moves it forward one round at a time.
 * createNewTournament puts the user in slot player1 and fills player2 to player8 with randomly
 * drawn image keys, each paired with a name from the chosen tournament's set. Each
 * upgradeTournament call, chosen by level, copies the winner of every pair into the next round's
 * fields: player11 to player14, then player21 and player22, then playerWin. The user's match
 * follows the passed result and every other match is a random draw. When the user loses, the
 * remaining rounds are settled in the same call, and finished and won record the outcome.
 */
package hr.briterel.tennis;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CurrentTournamentData implements Serializable {

    /**
     * An explicit value keeps the serialized form from depending on a computed identifier.
     */
    private static final long serialVersionUID = 7434253911130815427L;
    /**
     * Picks the name set in getPlayerNames; only ids 1 to 5 have names.
     */
    int tournamentId;
    /**
     * Round being played: 1 is the first round, 2 the second and 3 the final. upgradeTournament
     * branches on it.
     */
    int level = 1;

    /**
     * First-round slots, paired as 1 against 2, 3 against 4, 5 against 6 and 7 against 8. player1
     * is the user.
     */
    Player player1;
    Player player2;
    Player player3;
    Player player4;
    Player player5;
    Player player6;
    Player player7;
    Player player8;

    /**
     * Second round: player11 plays player12 and player13 plays player14. player11 is the winner of
     * the user's first match.
     */
    Player player11;
    Player player12;
    Player player13;
    Player player14;

    /**
     * Final pairing, filled from the two second-round matches.
     */
    Player player21;
    Player player22;

    /**
     * Champion, set only by upgradeFinish.
     */
    Player playerWin;

    /**
     * finished becomes true in upgradeFinish. won becomes true only when the user wins the final.
     */
    public boolean finished = false;
    public boolean won = false;
    public boolean paidOut = false;
    public boolean showTournamentWonAnimation = false;

    /**
     * Sets up the first round. Image and name maps are built fresh, so removing keys here does not
     * touch any other tournament.
     */
    public void createNewTournament (int tournamentId, String playerName) {

        this.tournamentId = tournamentId;
        Map<Integer, Integer> map = getPlayerDrawables ();
        Map<Integer, String> mapNames = getPlayerNames (tournamentId);

        player1 = new Player (1);
        // Key 1 is the user's own image, and the name comes from the caller rather than the name
        // map.
        player1.setDrawable (map.get (1));
        player1.setName (playerName);
        // Drops key 1 from the pool so no opponent can draw it.
        map.remove (1);

        // set other players randomly
        for (int i = 2; i < 9; i++) {
            // Each call removes the key it uses, so the seven opponents take the seven keys 2 to 8
            // with no repeats.
            setPlayer (map, mapNames, i);
        }
    }

    /**
     * Called after each of the user's matches with its result. A level-1 win gives level 2. Any
     * level other than 1 or 2 goes to the final.
     */
    public void upgradeTournament (boolean won){

        if (level == 1) {
            upgradeTournamentToLevelTwo (won);
        } else if (level == 2){
            upgradeTournamentToLevelThree (won);
        } else {
            upgradeFinish (won);
        }
    }

    /**
     * Settles all four first-round matches and fills player11 to player14.
     */
    public void upgradeTournamentToLevelTwo (boolean playerWon) {

        level = 2;

        // if player or his opponent won, move them to next level and remove losers from tournament
        // domino effect moving winners -> losers ...

        if (playerWon){
            // player 1 moves to level 2
            player11 = new Player (1);
            // Only image and name are copied. The user's copy gets image number 1, while other
            // copies reuse the source player's getImgNum.
            player11.setDrawable(player1.getDrawable());
            player11.setName (player1.getName());
            // In each pair the advancing player is marked with setWon(1) and the other with
            // setWon(2).
            player1.setWon (1);
            player2.setWon (2);
        } else {
            // opponent moves to level 2
            player11 = new Player (player2.getImgNum ());
            player11.setDrawable (player2.getDrawable());
            player11.setName (player2.getName());
            player1.setWon (2);
            player2.setWon (1);
        }

        // predict other matches
        int rand = Common.randIntInRange (0, 1);
        // A draw of 0 advances the odd slot (player3); any other value advances the even slot
        // (player4).
        if (rand == 0) {
            player12 = new Player (player3.getImgNum ());
            player12.setDrawable (player3.getDrawable());
            player12.setName (player3.getName());
            player3.setWon (1);
            player4.setWon (2);

        } else {
            player12 = new Player (player4.getImgNum ());
            player12.setDrawable (player4.getDrawable());
            player12.setName (player4.getName());
            player3.setWon (2);
            player4.setWon (1);
        }

        rand = Common.randIntInRange(0, 1);
        if (rand == 0) {
            player13 = new Player (player5.getImgNum ());
            player13.setDrawable (player5.getDrawable());
            player13.setName (player5.getName());
            player5.setWon (1);
            player6.setWon (2);
        } else {
            player13 = new Player (player6.getImgNum ());
            player13.setDrawable (player6.getDrawable());
            player13.setName (player6.getName());
            player5.setWon (2);
            player6.setWon (1);
        }

        rand = Common.randIntInRange (0, 1);
        if (rand == 0) {
            player14 = new Player (player7.getImgNum ());
            player14.setDrawable (player7.getDrawable());
            player14.setName (player7.getName());
            player7.setWon (1);
            player8.setWon (2);
        } else {
            player14 = new Player (player8.getImgNum ());
            player14.setDrawable (player8.getDrawable());
            player14.setName (player8.getName());
            player7.setWon (2);
            player8.setWon (1);
        }

        // if player lost, move to level 3
        if (!playerWon) {
            // Once the user is out, the rest is settled now. Level 3 is entered with false, which
            // always advances player12 over player11, the user's opponent. The chain then reaches
            // upgradeFinish, so the call ends with finished true and won false.
            upgradeTournamentToLevelThree (false);
        }
    }

    /**
     * Settles the second round and fills player21 and player22. From the cascade, player11 holds
     * the opponent who beat the user, not the user.
     */
    public void upgradeTournamentToLevelThree (boolean playerWon) {

        level = 3;

        // A true result can only come from upgradeTournament at level 2, where player11 is the
        // user.
        if (playerWon) {
            // player 1 moves to level 3
            player21 = new Player (1);

            player21.setDrawable(player11.getDrawable());
            player21.setName (player11.getName());
            player11.setWon (1);
            player12.setWon (2);
        } else {
            // opponent moves to level 3
            player21 = new Player (player12.getImgNum ());
            player21.setDrawable (player12.getDrawable());
            player21.setName (player12.getName());
            player11.setWon (2);
            player12.setWon (1);
        }

        // predict other match
        int rand = Common.randIntInRange (0, 1);
        // The match between player13 and player14 is a random draw, like the first-round matches.
        if (rand == 0) {
            player22 = new Player (player13.getImgNum ());
            player22.setDrawable (player13.getDrawable());
            player22.setName (player13.getName());
            player13.setWon (1);
            player14.setWon (2);

        } else {
            player22 = new Player (player14.getImgNum ());
            player22.setDrawable (player14.getDrawable());
            player22.setName (player14.getName());
            player13.setWon (2);
            player14.setWon (1);
        }

        // On a loss the final is settled immediately and player22 takes it.
        if (! playerWon) {
            upgradeFinish (false);
        }
    }

    /**
     * Sets finished for every outcome. The level stays at 3, so another upgradeTournament call
     * would run this method again.
     */
    public void upgradeFinish (boolean playerWon) {
        finished = true;

        if (playerWon) {
            won = true;
            // User champion: image number 1 as in earlier rounds, with the image and name taken
            // from player21.
            playerWin = new Player (1);
            playerWin.setDrawable (player21.getDrawable());
            playerWin.setName (player21.getName());
            playerWin.setWon (1);
            player21.setWon (1);
            player22.setWon (2);
        } else {

            // player22 wins the final. This happens when the user loses the final, and always
            // after a cascade from an earlier loss.
            playerWin = new Player (player22.getImgNum ());
            playerWin.setDrawable (player22.getDrawable());
            playerWin.setName (player22.getName());
            playerWin.setWon (1);
            player21.setWon(2);
            player22.setWon(1);
        }
    }

    /**
     * Draws a still-unused image key for slot player (2 to 8), builds that Player from it and
     * removes the key from map.
     */
    void setPlayer (Map<Integer, Integer> map, Map<Integer, String> mapNames, int player) {

        boolean set = false;

        while (!set) {
            // Draws repeat until one hits a key still in map. The loop can only end if the range
            // covers every remaining key, and it never ends if map has none of them left.
            int rand = Common.randIntInRange (2, 8); // 7 images
            if (map.containsKey (rand)) {
                switch (player) {
                    case 2:
                        player2 = new Player (rand);
                        player2.setDrawable (map.get (rand));
                        // The drawn key is also stored as the drawable id; player1 is built
                        // without this call.
                        player2.setPlayerDrawableId (rand);
                        // The name uses the same key as the image, so each image keeps its own
                        // name within a tournament.
                        player2.setName (mapNames.get (rand));
                        break;
                    case 3:
                        player3 = new Player (rand);
                        player3.setDrawable(map.get (rand));
                        player3.setPlayerDrawableId (rand);
                        player3.setName (mapNames.get (rand));
                        break;
                    case 4:
                        player4 = new Player (rand);
                        player4.setDrawable (map.get (rand));
                        player4.setPlayerDrawableId (rand);
                        player4.setName (mapNames.get (rand));
                        break;
                    case 5:
                        player5 = new Player (rand);
                        player5.setDrawable (map.get (rand));
                        player5.setPlayerDrawableId (rand);
                        player5.setName (mapNames.get (rand));
                        break;
                    case 6:
                        player6 = new Player (rand);
                        player6.setDrawable (map.get (rand));
                        player6.setPlayerDrawableId (rand);
                        player6.setName (mapNames.get (rand));
                        break;
                    case 7:
                        player7 = new Player (rand);
                        player7.setDrawable (map.get(rand));
                        player7.setPlayerDrawableId (rand);
                        player7.setName (mapNames.get (rand));
                        break;
                    case 8:
                        player8 = new Player (rand);
                        player8.setDrawable (map.get (rand));
                        player8.setPlayerDrawableId (rand);
                        player8.setName (mapNames.get (rand));
                        break;
                    // For a slot outside 2 to 8 no field is set, yet the drawn key is still
                    // removed.
                    default:
                        break;
                }
                map.remove (rand);
                set = true;
            }
        }
    }

    /**
     * Maps keys 1 to 8 to image resources. A new map is returned on each call because
     * createNewTournament removes entries from it.
     */
    static Map<Integer, Integer> getPlayerDrawables () {

        Map<Integer, Integer> map = new HashMap <Integer, Integer> ();

        map.put (1, R.drawable.tournament_player1);
        map.put (2, R.drawable.tournament_player2);
        map.put (3, R.drawable.tournament_player3);
        map.put (4, R.drawable.tournament_player4);
        map.put (5, R.drawable.tournament_player5);
        map.put (6, R.drawable.tournament_player6);
        map.put (7, R.drawable.tournament_player7);
        map.put (8, R.drawable.tournament_player8);

        return map;
    }

    /**
     * Names are keyed 2 to 8 to match the opponent image keys, and key 1 is absent. For any id
     * other than 1 to 5 the map is empty, so every mapNames.get returns null.
     */
    static Map<Integer, String> getPlayerNames (int tournamentId) {

        Map<Integer, String> map = new HashMap <Integer, String> ();

        if (tournamentId == 1) {
            map.put (2, "Ivan Goranisevic");
            map.put (3, "Nei Kishikori");
            map.put (4, "Madre Nagassi");
            map.put (5, "Till Bilten");
            map.put (6, "Helena Willis");
            map.put (7, "Martina Genghis");
            map.put (8, "Marge Court");
        } else if (tournamentId == 2) {
            map.put (2, "Ivan Goranisevic");
            map.put (3, "Madre Nagassi");
            map.put (4, "Arthur Ash");
            map.put (5, "Kosmo Cramer");
            map.put (6, "Venom Villains");
            map.put (7, "Iva Mayol");
            map.put (8, "Monica Sales");
        } else if (tournamentId == 3){
            map.put (2, "Boris Backer");
            map.put (3, "Mandy Hurray");
            map.put (4, "Rod Layer");
            map.put (5, "Jim Connor");
            map.put (6, "Navratila Martinova");
            map.put (7, "Monica Sales");
            map.put (8, "Venom Villains");
        } else if (tournamentId == 4) {
            map.put (2, "Boris Backer");
            map.put (3, "Peter Sampre");
            map.put (4, "Nafael Radar");
            map.put (5, "Novak Joker");
            map.put (6, "Navratila Martinova");
            map.put (7, "Mariah Sarapova");
            map.put (8, "Steph Graph");
        } else if (tournamentId == 5) {
            map.put (2, "Foger Renderer");
            map.put (3, "Nafael Radar");
            map.put (4, "Peter Sampre");
            map.put (5, "Novak Joker");
            map.put (6, "Siren Villains");
            map.put (7, "Mariah Sarapova");
            map.put (8, "Steph Graph");
        }

        return map;
    }

}
