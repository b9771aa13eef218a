/*
 * Holds one board entry: a display title and the name of its raw audio resource, both set in the
 * constructor and changeable by the setters.
 */
package net.zenretor.afistro;

public class Sound {
    private String title;
    private String sound;
    
    public Sound(String title, String sound) {
        this.title = title;
        this.sound = sound;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setSound(String sound) {
        this.sound = sound;
    }
    
    public String getSound() {
        return sound;
    }
}
