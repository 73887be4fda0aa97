[playlist]
NumberOfEntries=1
File1=http://127.0.0.1:18089/audio73717_live
Title1=Wedding Radio Live
Version=2
