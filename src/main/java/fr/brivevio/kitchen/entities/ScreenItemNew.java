/*
 * Maps one row of SCREEN_ITEM, pairing an item with a kitchen screen. Both links are required
 * foreign keys, ID_ITEM and ID_SCREEN. This entity is the owning side of the pair that
 * Item.screenItemCollection reads through mappedBy = "idItem", so a pairing is created or removed
 * by saving or deleting rows of this class.
 */
package fr.brivevio.kitchen.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Kitchen screen of an item
 */
@Entity
@Table(name = "SCREEN_ITEM")
public class ScreenItemNew implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ID")
    private Integer id;
    @JoinColumn(name = "ID_ITEM", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    private Item idItem;
    @JoinColumn(name = "ID_SCREEN", referencedColumnName = "ID")
    @ManyToOne(optional = false)
    private ScreenNew idScreen;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Item getIdItem() {
        return idItem;
    }

    public void setIdItem(Item idItem) {
        this.idItem = idItem;
    }

    public ScreenNew getIdScreen() {
        return idScreen;
    }

    public void setIdScreen(ScreenNew idScreen) {
        this.idScreen = idScreen;
    }
}
