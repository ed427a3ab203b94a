import java.io.DataInputStream;
import java.io.IOException;

public class Sprite {

    /**
     * ID spritu.
     */
    public int spriteIndex;

    /**
     * Pole animaci.
     */
    public short[][] animations;
    public short[] animScript;
    public short[] pendingScript;

    /**
     * Soubor, kterym sprite zobrazuje.
     */
    public int resourceOffset;

    /**
     * Frame, kterym sprite zobrazuje.
     */
    public int frameIndex;
    public int imageFrameCount = 1;

    /**
     * Surova data spritu.
     */
    public byte[][] frameData;
    public byte[] regionData;

	// vychozi hodnoty pohybu
    public int maxVelX = 200;
    public int maxVelY = 5;
    public int speed = 100;

    /**
     * Ciselna reprezentace smeru spritu.
     *  0 - nahoru
     *  1 - vpravo
     *  2 - dolu
     *  3 - vlevo
     */
    public int facing;
    // vynuceny smer, -1 = smer se pocita z rychlosti
    public int forcedFacing = -1;

    public int lifetime = -1;
    public int age = 0;
    public boolean active = true;
    public short startX, startY;

    public int posX, posY;
    public int velX, velY;
    public int offsetX = 0, offsetY = 0;
    public int variant;
    
    public static Sprite[] sprites;
    
    public static int clipX, clipY, clipW;
    public int clipH = 512;
    
    // pokud se nevykresluje dany sprite, nastavi se tato promenna na false
    public boolean playing = false;
    // pocet kopii tohoto spritu
    public int instanceCount = 0;

    // posledni nastavena animace
    public int currentAnimIndex = -1;

    public final void loadResource() throws IOException {
        // resource zaznamenany v promenne resourceOffset je teprve ted nacten
		if (instanceCount > 0) {
			int fileIndex = resourceOffset - GMIDlet.mirrorStart;
			if (GMIDlet.images[resourceOffset] == null) {
				// nacteme obrazek
				DataInputStream dis = new DataInputStream( getClass().getResourceAsStream("/s" + (fileIndex >> 1)) );
				imageFrameCount = GMIDlet.loadImageSequence(dis, resourceOffset, -1, true);
				dis.close();
			}
		}
    }
    
	public Sprite() {
	}
    
    /**
     * Vytvori kopii ze zadaneho spritu.
     *
     * @param fromSprite vzor, z ktereho se kopie vytvori
     */
    public Sprite(Sprite fromSprite) {
        this.copyFrom(fromSprite);
    }

    public void loadFromStream(DataInputStream dis) throws IOException {
        spriteIndex = dis.readByte();
        // Copy the template first so every attribute not present in the stream keeps the template
        // value; frameIndex is then reset to 0 unless attribute 11 overrides it.
        copyFrom(sprites[spriteIndex]);
        frameIndex = 0;
        // The count is read once; each attribute is one type byte plus a payload whose size
        // depends on the type, so an unknown type byte leaves its payload unread and misaligns the
        // rest of the stream.
        for (int attrCount = dis.readShort(); --attrCount >= 0;) {
            switch (dis.readByte()) {
                case 0:	// zivotnost
                    lifetime = dis.readShort();
                    break;
                case 1:
                    startX = dis.readShort();
                    break;
                case 2:
                    startY = dis.readShort();
                    break;
                case 3:	// offset X	
                    offsetX = dis.readByte();
                    break;
                case 4:	// offset Y
                    offsetY = dis.readByte();
                    break;
                case 5:	// aktivita
                	active = dis.readBoolean();
                    break;
                case 8:	// max. rychlost po x
                	maxVelX = dis.readByte();
                    break;
                case 9:	// rychlost
                	// The stored byte is scaled by 100, so a stream value of 3 gives speed 300;
                	// the default 100 equals a stored value of 1.
                	speed = dis.readByte() * 100;
                    break;
                case 10:// max. rychlost po y
                	maxVelY = dis.readByte();
                    break;
                case 11:// frameIndex
                	frameIndex = dis.readByte();
                    break;
            }
        }
    }
    
    public final void loadFrames(DataInputStream dis) throws IOException {
        // precteme resource
        resourceOffset = dis.readByte();
        // Resource slots come in pairs, so stored resource 3 with mirrorStart 10 gives
        // resourceOffset 16; loadResource reverses this with (offset - mirrorStart) >> 1.
        resourceOffset <<= 1;
        resourceOffset += GMIDlet.mirrorStart;
        // ctverce
        regionData = new byte[dis.readByte() * 4];
        dis.readFully(regionData);
        
        // framy
        int frameCount = dis.readByte();
        frameData = new byte[frameCount][];
        byte[] baseFrame = new byte[5];
        for (int i = 0; i < frameCount; ++i) {
        	dis.readFully(baseFrame);
        	int rectPartCount = dis.readByte();

        	// A frame is a five-byte header (mirror type, then left, top, right, bottom hit
        	// extents) followed by three bytes per part: region index, X offset, Y offset.
        	byte[] frame = new byte[5 + rectPartCount * 3];
        	// položky baseFrame
        	System.arraycopy(baseFrame, 0, frame, 0, 5);
        	// nové reference na obdélníky
        	dis.readFully(frame, 5, rectPartCount * 3);
        	frameData[i] = frame;
        }

        int animCount = dis.readShort();
        animations = new short[animCount][];
        for (int i = 0; i < animations.length; ++i) {
        	int attr = dis.readByte();
        	int repeatCount = dis.readByte();
        	int flags = dis.readByte();
        	// Script layout: [0] read cursor (starts at 9 when active, -1 idle), [1] ticks left in
        	// the current step, [2] completed rounds, [3] round limit (0 or less repeats forever),
        	// [4] kind, [5] end flags, [9..] step data.
        	short[] script = new short[9 + dis.readShort()];
        	
        	// nastavime hlavicku animace
        	script[0] = -1;
        	script[1] = -1;
        	script[3] = (short) repeatCount;
        	script[4] = (short) attr;
        	script[5] = (short) flags;
        	// precteme jednotlive framy
        	for (int j = 9; j < script.length; j++) {
        		script[j] = dis.readShort();
        	}

        	// zakoncime animaci
        	script[6] = Short.MAX_VALUE;
        	// ulozime animaci do pole vsech animaci
        	animations[i] = script;
        }
    }
    
    public final void start() {
        playing = true;
        // resetujeme interni cas
        age = 0;
    }

    public final void stop() {
        playing = false;
    }

    /**
     * Zjisti, zda je tento sprite v kolizi s jinym spritem.
     *
     * @param s sprite, s kterym se nejspise do souberu
     * @return true, kdyz jsou oba sprity v kolizi
     */
    public final boolean collidesWith(Sprite s) {
        // Boxes that only touch still count as colliding because the comparisons are inclusive.
        return (posX + getHitRight() >= s.posX - s.getHitLeft() && posX - getHitLeft() <= s.posX + s.getHitRight() && posY + getHitBottom() >= s.posY - s.getHitTop() && posY - getHitTop() <= s.posY + s.getHitBottom());
    }

    /**
     * Vykresli sprite pri zadanem offsetu.
     *
     * @param ofsX posun po ose x
     * @param ofsY posun po ose y
     * @return true, pokud byla vykreslena alespon cast spritu
     */
    public final boolean draw(final int ofsX, final int ofsY) {
        if (!playing || !active) {
            return false;
        }
        boolean drawn = false;
        
        // ciste pro lepsi cteni displayX a displayY
        int displayX = ofsX + posX;
        int displayY = ofsY + posY;

        // aktualni smer spritu
        int mtx = facing = computeFacing();
        int trans = 0;
        // variant must be below frameData.length, otherwise this throws; unlike the hit getters,
        // draw has no guard.
        byte[] frame = frameData[variant];
        
        // zjistime transformaci spritu dle smeru
        switch (mtx) {
        	case 1:	// vpravo
        		if (frame[0] == 4) {
        			trans = 270;
        		}
        		break;
            case 2: // dolu
                if (frame[0] == 3) {
                    trans = 1;
                } else if (frame[0] == 4) {
                    trans = 180;
                }
                break;
            case 3: // vlevo
                if (frame[0] == 2) {
                    // 2 transformace = zrcadleni
                    trans = 2;
                } else if (frame[0] == 4) {
                    trans = 90;
                }
                break;
            default:
                break;
        }

        // Part records start after the five-byte header and take three bytes each, so the loop
        // runs (length - 5) / 3 times.
        int frameHot = 5;   // odkazy na jednotlive ctverce (konstanta 5 - zacatek stabilni casti)
        while (frameHot < frame.length) {
            int posX = frame[frameHot + 1];	// souradnice X daneho dilu
            int posY = frame[frameHot + 2];	// souradnice Y daneho dilu
            int recH = frame[frameHot + 0] * 4;
            // zacatek prislusneho ctverce v poli ctvercu daneho obrazku
            int clipX = toUnsigned(regionData[recH + 0]);
            int clipY = toUnsigned(regionData[recH + 1]); // Y-souradnice ctverce, zacatek vyrezu
            int clipW = regionData[recH + 2];
            int clipH = regionData[recH + 3];

            // For mirrored types the part offset is reflected about the sprite origin; a part at X
            // 4 with width 10 ends up at X -14.
            if (frame[0] == 2 || frame[0] == 4 || frame[0] == 8 || trans == 1) {
	        	switch (mtx) {
	        		// dolu
	        		case 2:
	        			posY = -posY - clipH;
	        			break;
            		// vlevo
	        		case 3:
	        			posX = -posX - clipW;
            	        break;
            		default:
            			break;
            	}
            }

            // vypocita prunik
            int mx = posX + displayX;
            int x1 = Math.max(mx, Sprite.clipX);
            int x2 = Math.min(mx + clipW, Sprite.clipX + Sprite.clipW);
            int my = posY + displayY;
            int y1 = Math.max(my, Sprite.clipY);
            int y2 = Math.min(my + clipH, Sprite.clipY + this.clipH);
            // A part that lies fully outside the clip window is skipped; drawn becomes true only
            // when at least one part overlaps.
            if (x2 > x1 && y2 > y1) {
	            // Only the clipped height y2 - y1 is passed, while width and source origin stay
	            // unclipped.
	            GMIDlet.drawImageRegion(resourceOffset + (frameIndex << 1), mx, my, clipX, clipY, clipW, y2 - y1, trans);
	            // uspesne vykresleno
	            drawn = true;
            }

            frameHot += 3;
        }
        return drawn;
    }

    /**
     * Vypocita stranu, na kterou sprite prave aktualne ukazuje. Hodnoty viz niz.
     *      1 = vpravo
     *      2 = dolu
     *      3 = vlevo
     *      0 = nahoru
     *      musi se vzdy zkontrolovat, zda resource spritu umoznuje pouzit
     *      vypocitane zrcadleni.
     *
     * @return vypoctena strana
     */
    public final int computeFacing() {
        // je-li facing zadan primo uzivatelem, ma pred vsim ostatnim prednost
        if (forcedFacing >= 0) {
            return facing = forcedFacing;
        }
        
        // With no velocity on the axis that matters, the previous facing is kept when it is valid
        // for this mirror type, so a stopped sprite does not snap around.
        int st = facing;
        byte rf = this.frameData[variant][0];

        if (rf == 3) {
            // zrcadleni nahoru-dolu
            if (velY != 0) {
                // Negative Y means up (0) and positive means down (2).
                st = velY < 0 ? 0 : 2;
            } else {
            	// zde se navazuje na predesly stav
                st = st == 0 || st == 2 ? st : 0;
            }
        } else if (rf == 2) {
            // zrcadleni vlevo-vpravo
            if (velX != 0) {
                // Zero X velocity never reaches this line, because that case takes the branch
                // below.
                st = velX >= 0 ? 1 : 3;
            } else {
            	// zde se navazuje na predesly stav
                st = st == 1 || st == 3 ? st : 3;
            }
        } else if (rf == 4) {
        	// otaceni do vsech stran
            // pri shode ma svisly pohyb prednost
            if (Math.abs(velY) >= Math.abs(velX)) {
                if (velY != 0) {
                    st = velY < 0 ? 0 : 2;
                }
            } else {
                if (velX != 0) {
                    st = velX >= 0 ? 1 : 3;
                }
            }
        } 

        return st;
    }

    /**
     * Zajisti vykonani scriptu, pohyb, iteraci cyklu aktivity, kontrolu stavu
     * dokonceni.
     */
    public void update() {
        // prehravame?
        if (!playing) {
            return;
        }

        // spustime scripty
        this.runScript(animScript);
        this.runScript(pendingScript);
        
        // newton - zaklad herni fyziky
        posX += velX;
        posY += velY;

        age ++;
        // zivotnost
        if (lifetime > 0 && age > lifetime) {
            active = false;
            stop();
        }
    }

    /**
     * Nastavi danou animaci jako aktualni, nebo jako stavovou animaci.
     * Pokud je priznak uchovejStav nastaven na true, nastavi se animace
     * jako stavova animace, jinak jako aktualni.
     *
     * @param newActionIndex index dane animace
     * @param uchovejStav zda jde o stavovou animaci
     */
    public final void setAnimation(int newActionIndex, boolean uchovejStav) {
        // The script array is reset in place, so sprites that share the animations array (the
        // first instance and its template) also restart it.
        short[] script = animations[newActionIndex];
        // priznak aktivity animace
        script[0] = 9;
        // aktualni kolo = nula
        script[2] = 0;
        // zbyva dalsich framu = nula
        script[1] = 0;

        if (uchovejStav) {
            pendingScript = script;
        } else {
            animScript = script;
            currentAnimIndex = newActionIndex;
        }
    }
    
    public final void selectVariant(int actionIndex, int orient) {
        short[] script = animations[actionIndex];

        // Kind 4 stores one variant per step with no velocities; kinds with bit 0x10 store
        // variants interleaved with a pair of velocities.
        if ( ((script[4] & 0x10) > 0) || (script[4] == 4)) {
            int varIndex;
            // volba varianty dle smeru
            varIndex = (orient * ((script[4] != 4) ? 4 : 2)) + ((script[4] != 4) ? 3 : 1);
            // zvolime variantu
            variant = script[9 + varIndex];
        }
    }

    /**
     * Provede script zadane animace.
     *
     * @param script script k vykonani
     */
    public final void runScript(short[] script) {
        // Idle scripts (cursor 0 or -1) are skipped, which is why stopScript only has to set slot
        // 0.
        if (script == null || script[0] <= 0) {
            // animacni skript neexistuje nebo je v nastavena v klidovem stavu
            return;
        }

        // zmeny rychlosti v danem kroku
        int velocity = 0;
        short rangeRepeat = 0;
        // odpocet do dalsiho kroku
        while (--script[1] < 0) {
            // nastaveni noveho rozsahu k provedeni
            if (script[0] == script.length) {
                // doslo k dokonceni kola
                script[2]++;
                if (script[2] >= script[3] && script[3] > 0) {
                    // doslo k dokonceni cyklu a jeho cyklus je konecny
                    script[0] = 0;
                    // deaktivace spritu
                    if ((script[5] & 2) > 0) {
                        active = false;
                    }
                    if ((script[5] & 4) > 0) {
                        // pozastavit prehravani
                        stop();
                    }
                    if ((script[5] & 0x10) > 0) {
                        // zastavi stavovou animaci
                        stopScript(pendingScript);
                    }
                    // uvolni sprite
                    if ((script[5] & 8) > 0) {
                        // The close notice runs last, after all other end flags, and returns at
                        // once so no more script data is read for this sprite.
                        SpriteManager.current.onDialogClosed(this);
                    }
                    return;
                }
                // spusti nove kolo
                script[0] = 9;
                // Kinds 2 and 3 keep [1] at -1, which makes the loop read the first step of the
                // new round in the same tick.
                if (script[4] != 2 && script[4] != 3) {
                    script[1] = 0;
                }
                // spusteni noveho kola v animaci stejneho typu
                continue;
            }
            // rozsah dalsiho cyklu
            script[1] = script[script[0]++];
            // rychlosti x a y dalsiho kroku
            velocity = 0;
            rangeRepeat = 0;
            if (script[4] != 4) {
                velocity = script[script[0]++];
                rangeRepeat = script[script[0]++];
            }
            // pokud animace urcuje variantu
            if ((script[4] & 0x10) > 0 || script[4] == 4) {
                variant = script[script[0]++];
            }
            
            // rychlost po x se otoci, pokud se varianta zrcadli vlevo-vpravo a sprite miri vlevo
            if (frameData[variant][0] == 2 && computeFacing() == 3) {
                velocity = -velocity;
            }
            // zpracovani rozvetveni scriptu
            switch (script[4] & 15) {
                case 0: // nastaveni rychlosti
                    velX = velocity;
                    velY = rangeRepeat;
                    break;
                case 1: // pricteni k rychlosti
                    velX += velocity;
                    velY += rangeRepeat;
                    break;
            }
        }

    }

    public static final void stopScript(short[] animacniStavy) {
        if (animacniStavy == null) {
            return;
        }
        animacniStavy[0] = -1;
    }
    
    public final void setVelocity(int x, int y) {
        this.velX = x;
        if (this.velX > this.maxVelX) {
            this.velX = this.maxVelX;
        } else if (this.velX < -this.maxVelX) {
            this.velX = -this.maxVelX;
        }
        this.velY = y;
        // Vertical speed is capped at maxVelY and clamped from below to 0, so this setter can
        // never make a sprite move up.
        if (this.velY > this.maxVelY) {
            this.velY = this.maxVelY;
        } else if (this.velY < 0) {
            this.velY = 0;
        }
    }

    public final int getHitLeft() {
        if (variant >= frameData.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + variant);
            return 0;
        }
        // A mirrored sprite facing left swaps its left and right extents.
        int st = forcedFacing != -1 ? forcedFacing : this.facing;
        return st == 3 ? frameData[variant][3] : frameData[variant][1];
    }

    public final int getHitTop() {
        if (variant >= frameData.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + variant);
            return 0;
        }
        return frameData[variant][2];
    }

    public final int getHitRight() {
        if (variant >= frameData.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + variant);
            return 0;
        }
        int st = forcedFacing != -1 ? forcedFacing : this.facing;
        return st == 3 ? frameData[variant][1] : frameData[variant][3];
    }

    public final int getHitBottom() {
        if (variant >= frameData.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + variant);
            return 0;
        }
        // Bottom is exclusive in the frame data, so one is taken off here to make the inclusive
        // collision test line up.
        return frameData[variant][4] - 1;
    }

    /**
     * Alokuje pole vzorovych spritu.
     *
     * @param size pocet spritu
     */
    public static final void allocate(int size) {
        Sprite.sprites = new Sprite[size];
    }

    public final void copyFrom(Sprite s) {
        spriteIndex = s.spriteIndex;
        // The index is checked before any field is copied, so an invalid template leaves this
        // object unchanged.
        if (spriteIndex < 0 || spriteIndex >= Sprite.sprites.length) {
            throw new IllegalArgumentException("ERROR: sprite index " + spriteIndex + " nenalezen");
        }
        resourceOffset = s.resourceOffset;
        frameIndex = s.frameIndex;
        imageFrameCount = s.imageFrameCount;
        frameData = s.frameData;
        regionData = s.regionData;

        active = s.active;
        posX = s.posX;
        posY = s.posY;
        velX = s.velX;
        velY = s.velY;

        startX = s.startX;
        startY = s.startY;
        offsetX = s.offsetX;
        offsetY = s.offsetY;
        maxVelX = s.maxVelX;
        maxVelY = s.maxVelY;
        speed = s.speed;

        lifetime = s.lifetime;
        
        // pokud jde o kopii
        this.instanceCount = ++Sprite.sprites[spriteIndex].instanceCount;
        if (instanceCount > 1) {
            animations = new short[s.animations.length][];
            for (int i = 0; i < animations.length; ++i) {
                animations[i] = new short[s.animations[i].length];
                System.arraycopy(s.animations[i], 0, animations[i], 0, animations[i].length);
            }
        } else {
            animations = s.animations;
        }
    }

    public static final int toUnsigned(byte value) {
        // Brings back values 128..255 that were stored in signed bytes: -1 becomes 255.
        return value >= 0 ? value : 256 + value;
    }
}
