/*
 * Shape of the games catalog JSON as Gson binds it. Remote rewrites its rom and cover links, and
 * GamesDataManager turns each game into database rows.
 */
package ua.com.brivemex.md2genemulator.data.metadata;

import java.util.List;

/**
 * The games catalog resource, as Gson reads it.
 */
public class GameCatalog {
    public List<Game> games;

    public static class Game {
        public int id;
        public String name;
        public String developer;
        public String cover;
        public String rom;
        public String crc;
        public String system;
        public boolean free;
    }
}
