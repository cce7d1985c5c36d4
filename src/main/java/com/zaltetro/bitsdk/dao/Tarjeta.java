/*
 * Models a card record: issuer and manufacturing data, serial and chip identifiers, validity
 * dates, a blocked flag, and the lists of Perfil and Titulo objects it carries. An instance is
 * either filled through the public fields or setters after the no-argument constructor, or rebuilt
 * from a Parcel. writeToParcel and the Parcel constructor share one fixed sequence of eighteen
 * values: a Date, six strings, two Dates, three strings, a byte, three more strings and two lists.
 * Both sides must change together. Nested Perfil and Titulo objects are parcelled through their
 * own CREATOR fields.
 */
package com.zaltetro.bitsdk.dao;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Tarjeta implements Parcelable {

    public Date now;
    public String emisor;
    public String fabricante;
    public String prepersonalizador;
    public String personalizador;
    public String cardNumber;
    public String numChip;
    public Date fechaInicioValidez;
    public Date fechaFinalValidez;
    public String lote;
    public String numSerieLote;
    public String tipoTarjeta;
    /**
     * Parcelled as a single byte, 1 for true and 0 for false.
     */
    public boolean bloqueada;
    public String serialHsm;
    public String salCounter;
    public String colectivoGrupo;

    /**
     * Stays null after the no-argument constructor until it is set. After unparcelling it is a new
     * ArrayList, which may be empty but is not null.
     */
    public List<Perfil> perfiles;

    public List<Titulo> titulos;
    
    /**
     * Leaves every field at its default, null for objects and false for bloqueada, for callers
     * that fill the object field by field.
     */
    public Tarjeta()
    {

    }
    
    /**
     * Restores the fields in the order writeToParcel wrote them. The two lists are created here
     * first because readList appends into an existing list. The class loaders of Perfil and Titulo
     * let the Parcel find their CREATOR fields when it rebuilds each element.
     */
    public Tarjeta(Parcel in) {
        now = (Date) in.readSerializable();
        emisor = in.readString();
        fabricante = in.readString();
        prepersonalizador = in.readString();
        personalizador = in.readString();
        cardNumber = in.readString();
        numChip = in.readString();
        fechaInicioValidez = (Date) in.readSerializable();
        fechaFinalValidez = (Date) in.readSerializable();
        lote = in.readString();
        numSerieLote = in.readString();
        tipoTarjeta = in.readString();
        // Any non-zero byte reads as true, which matches the 1 or 0 written for bloqueada.
        bloqueada = in.readByte() != 0;
        serialHsm = in.readString();
        salCounter = in.readString();
        colectivoGrupo = in.readString();
        perfiles = new ArrayList<>();
        in.readList(perfiles, Perfil.class.getClassLoader());
        titulos = new ArrayList<>();
        in.readList(titulos, Titulo.class.getClassLoader());
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getColectivoGrupo() {
        return colectivoGrupo;
    }

    public String getEmisor() {
        return emisor;
    }

    public String getFabricante() {
        return fabricante;
    }

    public Date getFechaFinalValidez() {
        return fechaFinalValidez;
    }

    public Date getFechaInicioValidez() {
        return fechaInicioValidez;
    }

    public String getLote() {
        return lote;
    }

    public Date getNow() {
        return now;
    }

    public String getNumChip() {
        return numChip;
    }

    public String getNumSerieLote() {
        return numSerieLote;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this Tarjeta.
     */
    public List<Perfil> getPerfiles() {
        return perfiles;
    }

    public String getPersonalizador() {
        return personalizador;
    }

    public String getPrepersonalizador() {
        return prepersonalizador;
    }

    public String getSalCounter() {
        return salCounter;
    }

    public String getSerialHsm() {
        return serialHsm;
    }

    public String getTipoTarjeta() {
        return tipoTarjeta;
    }

    public List<Titulo> getTitulos() {
        return titulos;
    }

    public boolean isBloqueada() {
        return bloqueada;
    }

    public void setBloqueada(boolean bloqueada) {
        this.bloqueada = bloqueada;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setColectivoGrupo(String colectivoGrupo) {
        this.colectivoGrupo = colectivoGrupo;
    }

    public void setEmisor(String emisor) {
        this.emisor = emisor;
    }

    public void setFabricante(String fabricante) {
        this.fabricante = fabricante;
    }

    public void setFechaFinalValidez(Date fechaFinalValidez) {
        this.fechaFinalValidez = fechaFinalValidez;
    }

    public void setFechaInicioValidez(Date fechaInicioValidez) {
        this.fechaInicioValidez = fechaInicioValidez;
    }

    public void setLote(String lote) {
        this.lote = lote;
    }

    public void setNow(Date now) {
        this.now = now;
    }

    public void setNumChip(String numChip) {
        this.numChip = numChip;
    }

    public void setNumSerieLote(String numSerieLote) {
        this.numSerieLote = numSerieLote;
    }

    public void setPerfiles(List<Perfil> perfiles) {
        this.perfiles = perfiles;
    }

    public void setPersonalizador(String personalizador) {
        this.personalizador = personalizador;
    }

    public void setPrepersonalizador(String prepersonalizador) {
        this.prepersonalizador = prepersonalizador;
    }

    public void setSalCounter(String salCounter) {
        this.salCounter = salCounter;
    }

    public void setSerialHsm(String serialHsm) {
        this.serialHsm = serialHsm;
    }

    public void setTipoTarjeta(String tipoTarjeta) {
        this.tipoTarjeta = tipoTarjeta;
    }

    public void setTitulos(List<Titulo> titulos) {
        this.titulos = titulos;
    }

    @Override
    public String toString() {
        // Builds JSON-like text with string values in single quotes and dates in Date.toString
        // form. serialHsm, salCounter and colectivoGrupo are not included. The nested lists print
        // through each Perfil's and Titulo's own toString.
        return "\"Tarjeta\" : { " +
                " \"now\" : " + now +
                ", \"emisor\" : '" + emisor + '\'' +
                ", \"fabricante\" : '" + fabricante + '\'' +
                ", \"prepersonalizador\" : '" + prepersonalizador + '\'' +
                ", \"personalizador\" : '" + personalizador + '\'' +
                ", \"cardNumber\" : '" + cardNumber + '\'' +
                ", \"numChip\" : '" + numChip + '\'' +
                ", \"fechaInicioValidez\" : " + fechaInicioValidez +
                ", \"fechaFinalValidez\" : " + fechaFinalValidez +
                ", \"lote\" : '" + lote + '\'' +
                ", \"numSerieLote\" : '" + numSerieLote + '\'' +
                ", \"tipoTarjeta\" : '" + tipoTarjeta + '\'' +
                ", \"bloqueada\" : " + bloqueada +
                ", \"perfiles\" : " + perfiles +
                ", \"titulos\" : " + titulos +
                '}';
    }

    /**
     * Used by the framework to rebuild Tarjeta objects and typed arrays from a Parcel. It must
     * stay public, static and named CREATOR.
     */
    public static final Creator<Tarjeta> CREATOR = new Creator<Tarjeta>() {
        @Override
        public Tarjeta createFromParcel(Parcel in) {
            return new Tarjeta(in);
        }

        @Override
        public Tarjeta[] newArray(int size) {
            return new Tarjeta[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeSerializable(now);
        parcel.writeString(emisor);
        parcel.writeString(fabricante);
        parcel.writeString(prepersonalizador);
        parcel.writeString(personalizador);
        parcel.writeString(cardNumber);
        parcel.writeString(numChip);
        parcel.writeSerializable(fechaInicioValidez);
        parcel.writeSerializable(fechaFinalValidez);
        parcel.writeString(lote);
        parcel.writeString(numSerieLote);
        parcel.writeString(tipoTarjeta);
        parcel.writeByte((byte)(bloqueada ? 1 : 0));
        parcel.writeString(serialHsm);
        parcel.writeString(salCounter);
        parcel.writeString(colectivoGrupo);
        parcel.writeList(perfiles);
        parcel.writeList(titulos);
    }
}
