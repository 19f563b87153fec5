/*
 * Maps one row of SCREENS, where the database generates the id and a required number identifies
 * the screen. The number, not the id, is the value that settings refer to. ScreenLineNew and
 * ScreenItemNew point to a row of this table through their ID_SCREEN column.
 */
package fr.brivevio.kitchen.entities;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A kitchen screen of the POS, known by its number (screen.1 to screen.8 in the settings)
 */
@Entity
@Table(name = "SCREENS")
public class ScreenNew implements Serializable {

    private static final long serialVersionUID = 1L;
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Basic(optional = false)
    @Column(name = "ID")
    private Integer id;
    @Basic(optional = false)
    @Column(name = "NUMBER")
    private int number;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
