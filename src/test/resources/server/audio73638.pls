[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:18089/audio73638_live
Title1=Valley Radio Live
File2=http://127.0.0.1:18089/audio73638_night
Title2=Valley Radio Night
Version=2
