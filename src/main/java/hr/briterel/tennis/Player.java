/*
 * Serializable record of one player: an image number fixed at construction, a drawable id, a
 * separate player drawable id, a name and a win count that starts at 0.
 */
package hr.briterel.tennis;

import java.io.Serializable;

class Player implements Serializable{

    /**
     * An explicit serial version keeps stored Player objects readable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 82592624870501180L;

    private int drawable;
    private int won=0;
    private String name;
    private int imgNum;
    private int playerDrawableId;

    Player(int num){
        imgNum = num;
    }

    public void setDrawable(Integer drawable){
        // Unboxing means a null argument throws NullPointerException.
        this.drawable = drawable.intValue();
    }

    public int getDrawable(){
        return this.drawable;
    }

    public int getImgNum(){
        return imgNum;
    }

    public int getWon() {
        return won;
    }

    public void setWon(int won) {
        this.won = won;
    }

    public void setName(String string) {
        this.name = string;
    }

    public String getName(){
        return name;
    }

	public int getPlayerDrawableId() {
		return playerDrawableId;
	}

	public void setPlayerDrawableId(int playerDrawableId) {
		this.playerDrawableId = playerDrawableId;
	}
}
