/*
 * Loads a 128x128 board image, rotates it by quarter turns, wraps it in a filled map whose
 * renderer draws that image, and spawns a fixed floor item frame on the target block, tagged with
 * the board's metadata in its persistent data. The image comes from the data-folder copy first
 * (AssetRestorer.restoreAsset is called when that copy is missing) and otherwise from the JAR
 * resource. Static maps shared by all instances link a cache key (file key plus "#rot=" and the
 * step count) to a template map item, a map id and a file timestamp. The id index is loaded by
 * setMapIndexPlugin and written back through MapIndexStore whenever a new map is created. Static
 * helpers convert between click coordinates (u, v in 0..1 across the map) and grid cells, allowing
 * for border width and rotation.
 */
package com.quaveza.boardgames.board;

import com.quaveza.boardgames.Main;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Rotation;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.BoundingBox;

/**
 * Place un item frame con un mapa a 128x128.
 * Cada instancia posee su propio {@code rotationSteps}.
*/
public abstract class BoardFrame {
 
    /**
     * Side of a map canvas in pixels; every board image must match it, and all pixel and UV
     * arithmetic below is scaled by it.
     */
    static final int            MAP_PIXEL_SIZE = 128;
    /**
     * Template map item per cache key; callers only ever receive clones, so the stored copy is
     * never changed by item handling elsewhere.
     */
    private static final Map<String, ItemStack> MAP_ITEM_CACHE = new HashMap<>();
    /**
     * Map id per cache key, letting a key reuse an existing map view instead of creating a new
     * map; mirrored to MapIndexStore by saveMapIndex.
     */
    private static final Map<String, Integer>   MAP_ID_INDEX   = new HashMap<>();
    /**
     * Last seen lastModified per cache key; a changed value evicts the template item so the new
     * image is rendered onto the same map id.
     */
    private static final Map<String, Long>      FILE_TIMESTAMPS= new HashMap<>();

    /**
     * Stays null until setMapIndexPlugin is called; while it is null, new map ids are kept only in
     * memory.
     */
    private static JavaPlugin mapIndexPlugin;

    protected final JavaPlugin plugin;
    protected final Block      targetBlock;

    /**
     * Kept in 0..3 by withRotation (0 by default); it selects the cache key, so each rotation of
     * an image gets its own map, and it is stored on the spawned frame.
     */
    protected int rotationSteps;
 
    public BoardFrame(JavaPlugin plugin, Block targetBlock) {
        this.plugin      = plugin;
        this.targetBlock = targetBlock;
    }
 
    /**
     * Rotación aplicada a la imagen en términos de <i>paso horario</i>,
     * reducida módulo 4 para que cualquier entero sea válido.
     */
    public BoardFrame withRotation(int steps) {
        // floorMod rather than % so negative input still lands in 0..3, e.g. -1 becomes 3 and 6
        // becomes 2.
        this.rotationSteps = Math.floorMod(steps, 4);
        return this;
    }
 
    protected abstract String getImagePath();
    protected abstract String getBoardType();
    protected abstract String getFolderName();
    protected abstract int    getRows();
    protected abstract int    getCols();
 
    /** Borde en píxeles leído de {@code border.properties}; 0 por defecto. */
    protected int getBorderWidth() {
        // Always looks up the key "Default" in this folder's border.properties, whatever
        // getImagePath returns; a missing file or key gives 0.
        return BorderConfig.getBorderWidth(
                plugin, getFolderName(), "Default.png", 0
        );
    }
 
    /** Hook opcional para subclases. */
    protected void onFramePlaced(ItemFrame frame) {}
 
    // Cada call crea un item frame nuevo.
 
    public void placeFrame() {
        // Null means neither the data-folder file nor the JAR resource gave a readable 128x128
        // image; the reason has already been logged by readImage.
        LoadedImage loaded = loadImage();
        if (loaded == null) {
            plugin.getLogger().warning("Could not load image for " + getBoardType());
            return;
        }
        // Reuses the cached or indexed map for this cache key when there is one, so placing the
        // same board twice does not allocate a second map.
        ItemStack mapItem = getOrCreateMapItem(
                targetBlock.getWorld(), loaded.cacheKey(), loaded.image());
        spawnFrame(mapItem);
    }
 
    // Item board

    public static ItemStack createBoardItem(String boardType, String displayName) {
        // The board type lives in the item's persistent data; the enchantment gives the item its
        // glow, and HIDE_ENCHANTS keeps it out of the tooltip.
        ItemStack egg = new ItemStack(Material.ITEM_FRAME);
        ItemMeta  meta = egg.getItemMeta();
        meta.setDisplayName(displayName);
        meta.getPersistentDataContainer().set(Main.BOARD_TYPE_KEY, PersistentDataType.STRING, boardType);
        meta.addEnchant(Enchantment.LUCK_OF_THE_SEA, 1, true);
        meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        meta.setLore(List.of(Messages.get("egg.lore")));
        egg.setItemMeta(meta);
        return egg;
    }
 
    // sistema de direcciones
 
    public static int faceIndex(BlockFace f) {
        // Indices follow clockwise quarter turns from north; UP, DOWN and every other face fall
        // back to 2, the same as SOUTH.
        return switch (f) {
            case NORTH -> 0; 
            case EAST  -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 2; 
        };
    }

    public static BlockFace yawToFace(float yaw) {
        // Java's % keeps the sign, so a negative yaw is shifted up: -90 becomes 270, which falls
        // in 225..315 and gives EAST.
        float atan = yaw % 360.0f;
        if (atan < 0) atan += 360.0f;
        if      (atan >=  45 && atan < 135) return BlockFace.WEST;
        else if (atan >= 135 && atan < 225) return BlockFace.NORTH;
        else if (atan >= 225 && atan < 315) return BlockFace.EAST;
        else                                return BlockFace.SOUTH;
    }

    public static int playerFacing(Player player) {
        // Combines the two helpers, e.g. eye yaw 100 gives WEST and so index 3.
        return faceIndex(yawToFace(player.getEyeLocation().getYaw()));
    }

    public static Block getSupportBlock(ItemFrame frame) {
        // The frame hangs on the neighbour in the direction of its attached face (below a floor frame).
        return frame.getLocation().getBlock().getRelative(frame.getAttachedFace());
    }

    /**
     * Each step is a quarter turn of the frame's item; the default branch cannot be reached after
     * floorMod.
     */
    public static Rotation rotationFor(int steps) {
        return switch (Math.floorMod(steps, 4)) {
            case 0 -> Rotation.NONE; 
            case 1 -> Rotation.CLOCKWISE;
            case 2 -> Rotation.FLIPPED;
            case 3 -> Rotation.COUNTER_CLOCKWISE;
            default -> Rotation.NONE;
        };
    }

    // Mapear click

    public static int[] toMapPixels(double u, double v, int cols, int rows,
                                    int mapSteps, int borderPx) {
        // Undoes the clockwise image rotation of rotateImage, so the click is expressed in
        // base-image coordinates; e.g. steps 1 with u=0.2, v=0.7 gives (0.7, 0.8). The result is
        // {column, row}.
        double[] m = switch (Math.floorMod(mapSteps, 4)) {
            case 0 -> new double[] { u,         v         };
            case 1 -> new double[] { v,         1.0 - u   };
            case 2 -> new double[] { 1.0 - u,   1.0 - v   };
            case 3 -> new double[] { 1.0 - v,   u         };
            default -> new double[] { u,        v         };
        };
        return new int[] { pixelToCell(m[0] * MAP_PIXEL_SIZE, cols, borderPx),
                           pixelToCell(m[1] * MAP_PIXEL_SIZE, rows, borderPx) };
    }

    public static int cellSize(int cells, int borderPx) {
        // Integer division, so leftover pixels are dropped; e.g. border 4 and 3 cells gives 120 /
        // 3 = 40. cells must be positive.
        return (MAP_PIXEL_SIZE - 2 * borderPx) / cells;
    }
 
    private static int gridOffset(int cells, int borderPx) {
        // Centers the grid by splitting the leftover pixels; e.g. border 0 and 3 cells leaves 128
        // % 3 = 2, so the offset is 1 and the cells of 42 pixels cover pixels 1 to 126.
        int available = MAP_PIXEL_SIZE - 2 * borderPx;
        int remainder = available % cells;
        return borderPx + remainder / 2;
    }
 
    public static int cellPixelStart(int index, int cells, int borderPx) {
        // With border 0 and 3 cells, index 2 starts at 1 + 2 * 42 = 85.
        return gridOffset(cells, borderPx) + index * cellSize(cells, borderPx);
    }
 
    public static double cellCenter(int index, int cells, int borderPx) {
        // Returned as a fraction of the map width; with border 0 and 3 cells, index 1 gives (43 +
        // 21) / 128 = 0.5.
        return (cellPixelStart(index, cells, borderPx) + cellSize(cells, borderPx) / 2.0)
                / MAP_PIXEL_SIZE;
    }
 
    private static int pixelToCell(double px, int cells, int borderPx) {
        int cellSize = cellSize(cells, borderPx);
        int offset   = gridOffset(cells, borderPx);
        // The cast truncates toward zero, so clicks in the border or the leftover pixels give an
        // out-of-range index, which is clamped to the nearest edge cell on the next line.
        int idx      = (int)((px - offset) / cellSize);
        return Math.max(0, Math.min(idx, cells - 1));
    }
 
    /**
     * Quarter-turn rotation about the origin; with y pointing down, case 1 sends (1, 0) to (0, 1),
     * which is clockwise on screen, matching rotateImage.
     */
    public static double[] rotatePoint(double dx, double dy, int steps) {
        return switch (Math.floorMod(steps, 4)) {
            case 0 -> new double[] {  dx,  dy };
            case 1 -> new double[] { -dy,  dx };
            case 2 -> new double[] { -dx, -dy };
            case 3 -> new double[] {  dy, -dx };
            default -> new double[] { dx, dy };
        };
    }
 
    // ════════════════════════════════════════════════════════════════════════
    //  ROTACIÓN DE MAPA 90° (imagen)
    // ════════════════════════════════════════════════════════════════════════
    
    public static int normalizeRotation(int steps) {
        return Math.floorMod(steps, 4);
    }
 
    /**
     * UV del centro de la celda {@code (col,row)} sobre la <i>imagen base</i> (nominal),
     * tras aplicar la rotación {@code mapSteps} con su pivote (el centro del mapa).
     */
    private static double[] cellUv(int col, int row, int cols, int rows,
                                   int mapSteps, int borderPx) {
        // Cell centers come from the base grid; the switch then moves them the same way
        // rotateImage moves pixels, so steps 1 takes (u, v) to (1 - v, u).
        double u = cellCenter(col, cols, borderPx);
        double v = cellCenter(row, rows, borderPx);
        return switch (Math.floorMod(mapSteps, 4)) {
            case 0 -> new double[] {  u,   v  };
            case 1 -> new double[] { 1 - v,  u };
            case 2 -> new double[] { 1 - u, 1 - v };
            case 3 -> new double[] {  v,  1 - u };
            default -> new double[] { u, v };
        };
    }
 
    /**
     * Mapea un click a la celda en la <i>posición actual</i> de la imagen.
     */
    public static int[] findCellForUv(int col, int row, int cols, int rows,
                                             int mapSteps, int borderPx) {
        // Works relative to the map center (0.5, 0.5): each grid cell center is rotated by m and
        // compared with the rotated target within 1e-5 to absorb floating-point error.
        int m = normalizeRotation(mapSteps);
        double[] uv = cellUv(col, row, cols, rows, mapSteps, borderPx);
        double tx = uv[0] - 0.5;
        double ty = uv[1] - 0.5;
        
        // The outer index r runs over columns and c over rows, so a match is returned as {column,
        // row}.
        for(int r = 0; r < cols; r++){
            for(int c = 0; c < rows; c++){
                double cx = cellCenter(r, cols, borderPx) - 0.5;
                double cy = cellCenter(c, rows, borderPx) - 0.5;
                double[] rc = rotatePoint(cx, cy, m);
                if(Math.abs(rc[0] - tx) < 1e-5 && Math.abs(rc[1] - ty) < 1e-5){
                    return new int[]{ r, c };
                }
            }
        }
        // Reached only when no cell center matches within the tolerance; the input cell is then
        // returned unchanged.
        return new int[] { col, row };
    }

    // ════════════════════════════════════════════════════════════════════════
    //  JUGADORES CERCANOS

    public static void messageNearbyPlayers(ItemFrame frame, String msg) {
        // A null frame has no location to measure from, so nothing is sent.
        if (frame == null) {
            return;
        }
        
        Location   loc = frame.getLocation();
        // Squared distance of 4.0 means within 2 blocks without a square root; only players in the
        // frame's own world are checked, as distanceSquared requires.
        final double maxDistanceSq = 4.0;
        for (Player p : loc.getWorld().getPlayers()) {
            if (p.getLocation().distanceSquared(loc) <= maxDistanceSq) {
                p.sendMessage(msg);
            }
        }
    }
 
    // Rotación del item frame
 
    /**
     * Asigna la rotación al item frame, liberándolo temporalmente si está fijo.
     */
    public static void setFrameRotation(ItemFrame frame, Rotation rotation) {
        // The fixed flag is restored only if it was set before, so an unfixed frame stays unfixed.
        boolean wasFixed = frame.isFixed();
        if (wasFixed) frame.setFixed(false);
 
        frame.setRotation(rotation);
 
        if (wasFixed) frame.setFixed(true);
    }
 
    // Map ID
 
    public static void setMapIndexPlugin(JavaPlugin plugin) {
        // Clears first, so any ids put into the index before this call are discarded from memory;
        // call it before maps are placed or reconciled so stored ids are reused.
        mapIndexPlugin = plugin;
        MAP_ID_INDEX.clear();
        MAP_ID_INDEX.putAll(MapIndexStore.copyMapIndex());
    }
 
    public static void reconcileMaps(JavaPlugin plugin, World world) {
        // Walks Images/Board and its subfolders and rebuilds each valid image's map so its map id
        // gets a renderer again.
        File boardDir = new File(plugin.getDataFolder(), "Images/Board");
        if(!boardDir.exists()){
            return;
        }
        // A failing image is logged and skipped so the rest still get their maps. Rotation 0 is
        // always drawn, and each other rotation that already has a map id in the index.
        for(File file : findBoardImages(boardDir)){
            try{
                for(int steps = 0; steps < 4; steps++){
                    // Builds the same key format as loadMapItem, so only rotations that were
                    // created before are redrawn.
                    if(steps == 0 || MAP_ID_INDEX.containsKey(fileCacheKey(file) + "#rot=" + steps)){
                        loadMapItem(world, file, steps);
                    }
                }
            }catch(Exception e){
                plugin.getLogger().warning(
                    "Failed to reconcile board image map: " + file.getPath());
            }
        }
    }
 
    /** Igual que {@link #loadMapItem(World, File, int)} pero con rotación 0. */
    public static ItemStack loadMapItem(World world, File file) throws IOException {
        return loadMapItem(world, file, 0);
    }

    public static ItemStack loadMapItem(World world, File file, int rotationSteps) throws IOException {
        // Only the header size is checked here; a wrong size throws the unchecked
        // IllegalArgumentException, not IOException.
        if(!isValidBoardImage(file)){
            throw new IllegalArgumentException(
                "Board image must be 128x128: " + file.getPath());
        }
        String baseKey  = fileCacheKey(file);
        String cacheKey = baseKey + "#rot=" + Math.floorMod(rotationSteps, 4);
        // Runs before reading, so a file changed on disk evicts the cached item and the fresh
        // pixels are attached to the existing map id.
        updateTimestamp(file, cacheKey);
        BufferedImage base = ImageIO.read(file);
        if(base == null){
            throw new IllegalArgumentException("Invalid image: " + file.getPath());
        }
        // toSize128 returns the image unchanged here, because the size was already validated.
        BufferedImage prepared = rotateImage(toSize128(base), rotationSteps);
        return getOrCreateMapItem(world, cacheKey, prepared);
    }
 
    private static void updateTimestamp(File file, String cacheKey) {
        // The first sighting of a key only records its timestamp; eviction happens only when a
        // recorded value differs.
        long currentTs = file.lastModified();
        Long oldTs     = FILE_TIMESTAMPS.get(cacheKey);
        if (oldTs != null && currentTs != oldTs) {
            MAP_ITEM_CACHE.remove(cacheKey);
        }
        FILE_TIMESTAMPS.put(cacheKey, currentTs);
    }
 
    public static Integer getMapId(ItemStack item) {
        // Null for anything that is not a filled map, lacks map meta or has no map view.
        if (item == null || item.getType() != Material.FILLED_MAP) return null;
        if (!(item.getItemMeta() instanceof MapMeta meta)) return null;
        MapView view = meta.getMapView();
        return view != null ? view.getId() : null;
    }
 
    // Carga la imagen con {@code rotationSteps} aplicado.
    private LoadedImage loadImage() {
        // A data-folder image that is missing, unreadable or the wrong size falls through to the
        // JAR resource with the same path.
        String imagePath = getImagePath();
        int steps = Math.floorMod(rotationSteps, 4);
        // Data-folder copy first
        File externalFile = new File(plugin.getDataFolder(), imagePath);
        if (!externalFile.exists()) {
            AssetRestorer.restoreAsset(plugin, imagePath);
        }
        if (externalFile.exists()) {
            // The data-folder key is built from the absolute path, so it is shared with
            // loadMapItem and reconcileMaps for the same file; JAR images use a separate "jar:"
            // key.
            String cacheKey = fileCacheKey(externalFile) + "#rot=" + steps;
            updateTimestamp(externalFile, cacheKey);
            LoadedImage img = readImage(
                    () -> ImageIO.read(externalFile), cacheKey, steps, "data folder");
            if (img != null) return img;
        }
        // JAR resource fallback
        return readImage(
                () -> {
                    // try-with-resources closes the stream; a missing resource yields null, which
                    // readImage treats as no image.
                    try (InputStream is = plugin.getResource(imagePath)) {
                        return is == null ? null : ImageIO.read(is);
                    }
                },
                "jar:" + imagePath + "#rot=" + steps,
                steps,
                "JAR"
        );
    }
 
    /**
     * Lets both image sources share readImage's size check and error handling; an IOException
     * thrown here is caught and logged there.
     */
    @FunctionalInterface
    interface ImageSource {
        BufferedImage read() throws IOException;
    }
 
    /**
     * Pairs the rotated image with the cache key it must be stored under.
     */
    record LoadedImage(BufferedImage image, String cacheKey) {}
 
    private LoadedImage readImage(ImageSource source, String cacheKey, int steps,
                                  String origin) {
        try {
            BufferedImage base = source.read();
            if (base == null) return null;
            // An image of the wrong size is rejected rather than scaled.
            if (base.getWidth() != MAP_PIXEL_SIZE || base.getHeight() != MAP_PIXEL_SIZE) {
                plugin.getLogger().warning("Ignored board image with invalid size from " + origin
                        + " (expected " + MAP_PIXEL_SIZE + "x" + MAP_PIXEL_SIZE
                        + ", got " + base.getWidth() + "x" + base.getHeight() + ")");
                return null;
            }
            BufferedImage prepared = rotateImage(toSize128(base), steps);
            return new LoadedImage(prepared, cacheKey);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to read image from " + origin + ": " + e.getMessage());
            return null;
        }
    }
 
    private static ItemStack getOrCreateMapItem(World world, String cacheKey, BufferedImage image) {
        // Three tiers: a cached template, then an indexed map id whose view still exists, and only
        // then a new map.
        ItemStack cached = MAP_ITEM_CACHE.get(cacheKey);
        // Returns a clone so changes to the returned stack never reach the template.
        if (cached != null) return cached.clone();
 
        Integer mapId = MAP_ID_INDEX.get(cacheKey);
        if (mapId != null) {
            // A stale id whose view no longer exists falls through to a new map, and the index
            // entry is overwritten below.
            MapView view = Bukkit.getMap(mapId);
            if (view != null) {
                attachRenderer(view, image);
                ItemStack item = createMapItem(view);
                MAP_ITEM_CACHE.put(cacheKey, item.clone());
                return item;
            }
        }
 
        MapView view = Bukkit.createMap(world);
        attachRenderer(view, image);
        ItemStack item = createMapItem(view);
        // Put before saving, so the saved index includes the new id.
        MAP_ID_INDEX.put(cacheKey, view.getId());
        saveMapIndex();
        MAP_ITEM_CACHE.put(cacheKey, item.clone());
        return item;
    }
 
    private static ItemStack createMapItem(MapView view) {
        ItemStack item = new ItemStack(Material.FILLED_MAP);
        MapMeta   meta = (MapMeta) item.getItemMeta();
        meta.setMapView(view);
        item.setItemMeta(meta);
        return item;
    }
 
    private static void attachRenderer(MapView view, BufferedImage image) {
        // Drops every existing renderer, including the default terrain renderer, so only the board
        // image is drawn.
        view.getRenderers().forEach(view::removeRenderer);
        view.addRenderer(new MapRenderer() {
            // Draws only on the first render call; later calls leave the canvas as it is.
            private boolean rendered = false;
            @Override
            public void render(MapView map, MapCanvas canvas, Player player) {
                if (rendered) return;
                canvas.drawImage(0, 0, image);
                rendered = true;
            }
        });
    }
 
    private void spawnFrame(ItemStack mapItem) {
        World     world    = targetBlock.getWorld();
        BoundingBox box    = targetBlock.getBoundingBox();
        // Center of the block; y sits 1/32 block above the top of the block's collision box, so
        // the frame rests on its top face, lower blocks included.
        double    x        = targetBlock.getX() + 0.5;
        double    z        = targetBlock.getZ() + 0.5;
        double    y = box.getMaxY() + 1.0 / 32.0;
        Location  spawnLoc = new Location(world, x, y, z);
 
        spawnLoc.setYaw(0f);
        spawnLoc.setPitch(0f);
        // The consumer runs before the entity is added to the world, so the item, facing and all
        // tags are present when it spawns.
        ItemFrame frame = world.spawn(spawnLoc, ItemFrame.class, f -> {
            f.setFacingDirection(BlockFace.UP, true);
            // false suppresses the item-insert sound.
            f.setItem(mapItem, false);
            f.setRotation(Rotation.NONE);
            f.setVisible(true);
            PersistentDataContainer pdc = f.getPersistentDataContainer();
            pdc.set(Main.BOARD_TYPE_KEY,     PersistentDataType.STRING,  getBoardType());
            pdc.set(Main.BOARD_FOLDER_KEY,   PersistentDataType.STRING,  getFolderName());
            pdc.set(Main.BOARD_ROWS_KEY,     PersistentDataType.INTEGER, getRows());
            pdc.set(Main.BOARD_COLS_KEY,     PersistentDataType.INTEGER, getCols());
            // Stored so later clicks can be mapped through the same rotation.
            pdc.set(Main.BOARD_ROTATION_KEY, PersistentDataType.INTEGER, rotationSteps);
            pdc.set(Main.BOARD_BORDER_KEY,   PersistentDataType.INTEGER, getBorderWidth());
            // Only the file name is stored, not the folder part of the path.
            pdc.set(Main.BOARD_IMAGE_KEY, PersistentDataType.STRING, new File(getImagePath()).getName());
            Integer id = getMapId(mapItem);
            if (id != null) {
                pdc.set(Main.BOARD_MAP_ID_KEY, PersistentDataType.INTEGER, id);
            }
            if ("tictactoe".equals(getBoardType())) {
                pdc.set(Main.TTT_PAWN_SET_KEY, PersistentDataType.STRING,"Default");
            }
        });

        if("tictactoe".equals(getBoardType())){
            // Runs after spawn because it needs the spawned frame, whose tags, pawn set included,
            // are already set.
            TicTacToeGame.forFrame(frame).save(frame);
        }

        FrameRegistry.register(frame.getLocation());
        frame.setFixed(true);
        // One tick later the frame is moved back to the same spot with its facing and rotation
        // reapplied, then the subclass hook runs; isValid skips all of this if the frame was
        // removed meanwhile.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (!frame.isValid()) return;
            Location corregir = new Location(world, x, y, z);
            corregir.setYaw(0f); corregir.setPitch(0f);
            frame.teleport(corregir);
            frame.setFacingDirection(BlockFace.UP, true);
            setFrameRotation(frame, Rotation.NONE);
            onFramePlaced(frame);
        }, 1L);
    }
 
    // Utilidades internas
 
    private static void saveMapIndex() {
        // Without a plugin set this does nothing, and new ids stay only in memory.
        if (mapIndexPlugin != null) {
            MapIndexStore.replaceMapIndex(mapIndexPlugin, MAP_ID_INDEX);
        }
    }
 
    /** Clave de caché única para un archivo (independiente de rotación). */
    private static String fileCacheKey(File file) {
        // Separators and case are normalised so one file reached by different spellings shares a
        // key, e.g. "C:\Data\A.png" gives "file:c:/data/a.png".
        return "file:" + file.getAbsolutePath().replace('\\', '/').toLowerCase();
    }
 
    private static BufferedImage toSize128(BufferedImage src) {
        // Already 128x128: the same object is returned, not a copy.
        if (src.getWidth() == MAP_PIXEL_SIZE && src.getHeight() == MAP_PIXEL_SIZE) return src;
        BufferedImage out = new BufferedImage(MAP_PIXEL_SIZE, MAP_PIXEL_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, MAP_PIXEL_SIZE, MAP_PIXEL_SIZE, null);
        g.dispose();
        return out;
    }
 
    /**
     * Rota la imagen 90° clockwise por cada paso, con los pasos reducidos módulo 4.
     */
    private static BufferedImage rotateImage(BufferedImage src, int steps) {
        // Each pass moves pixel (x, y) to (w-1-y, x), a clockwise quarter turn: with w=128 the
        // top-left pixel lands at (127, 0). The output keeps the input's width and height, so the
        // input must be square.
        int s = Math.floorMod(steps, 4);
        if (s == 0) return src;
 
        BufferedImage current = src;
        for (int i = 0; i < s; i++) {
            int w = current.getWidth();
            int h = current.getHeight();
            BufferedImage rot = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    rot.setRGB(w - 1 - y, x, current.getRGB(x, y));
            current = rot;
        }
        return current;
    }
 
    private static List<File> findBoardImages(File dir) {
        List<File> out = new ArrayList<>();
        // listFiles returns null when dir is not a directory or cannot be read; an empty list is
        // returned then.
        File[] children = dir.listFiles();
        if (children == null) return out;
        for (File f : children) {
            // Recurses into subfolders; files that are not 128x128 PNGs are left out.
            if (f.isDirectory())                 out.addAll(findBoardImages(f));
            else if (f.getName().toLowerCase().endsWith(".png") && isValidBoardImage(f)) out.add(f);
        }
        return out;
    }
 
    public static boolean isValidBoardImage(File file) {
        if (file == null || !file.isFile()) return false;
        if (!file.getName().toLowerCase().endsWith(".png")) return false;
        // Reads only the size from the header through the first matching ImageReader, without
        // decoding pixels; any exception counts as invalid.
        try (ImageInputStream ios = ImageIO.createImageInputStream(file)) {
            if (ios == null) return false;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(ios);
            if (!readers.hasNext()) return false;
            ImageReader reader = readers.next();
            try {
                reader.setInput(ios);
                int width  = reader.getWidth(0);
                int height = reader.getHeight(0);
                return width == MAP_PIXEL_SIZE && height == MAP_PIXEL_SIZE;
            } finally {
                reader.dispose();
            }
        } catch (Exception ignored) {
            return false;
        }
    }
}
